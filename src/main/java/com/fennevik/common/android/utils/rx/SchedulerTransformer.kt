/*
 * Applies one shared threading and lifecycle setup to all five RxJava stream types. Each apply
 * overload makes the upstream subscribe on the IO scheduler, delivers its results on the Android
 * main thread, and binds the stream to the given activity's lifecycle through RxLifecycle.
 */
package com.fennevik.common.android.utils.rx

import com.trello.rxlifecycle3.components.support.RxAppCompatActivity
import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.CompletableTransformer
import io.reactivex.Flowable
import io.reactivex.FlowableTransformer
import io.reactivex.Maybe
import io.reactivex.MaybeSource
import io.reactivex.MaybeTransformer
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.SingleTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.reactivestreams.Publisher

/**
 * The activity supplies the lifecycle events that bindToLifecycle uses to end the stream.
 */
class SchedulerTransformer<T>(private val activity: RxAppCompatActivity) : FlowableTransformer<T, T>,
        SingleTransformer<T, T>, ObservableTransformer<T, T>, MaybeTransformer<T, T>, CompletableTransformer {

    /**
     * subscribeOn moves subscription and upstream work onto the IO pool, wherever it is placed.
     * observeOn makes every later operator and the subscriber run on the main thread. The
     * lifecycle binding is applied last, so it governs the whole chain above it.
     */
    override fun apply(upstream: Flowable<T>): Publisher<T> = upstream
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .compose(activity.bindToLifecycle<T>())

    override fun apply(upstream: Single<T>): SingleSource<T> = upstream
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .compose(activity.bindToLifecycle<T>())

    override fun apply(upstream: Observable<T>): ObservableSource<T> = upstream
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .compose(activity.bindToLifecycle<T>())

    override fun apply(upstream: Maybe<T>): MaybeSource<T> = upstream
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .compose(activity.bindToLifecycle<T>())

    /**
     * Completable emits no items, so T only types the lifecycle transformer here. That transformer
     * also serves as a CompletableTransformer.
     */
    override fun apply(upstream: Completable): CompletableSource = upstream
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .compose(activity.bindToLifecycle<T>())
}
