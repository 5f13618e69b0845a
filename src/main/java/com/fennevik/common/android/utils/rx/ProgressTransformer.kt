/*
 * Shows the activity's progress dialog while any of the five RxJava stream types is subscribed and
 * hides it when the stream ends. Each apply overload adds a doOnSubscribe hook that shows the
 * dialog and a doFinally hook that hides it. With a positive timeout, the subscribe hook also
 * starts a timer that hides the dialog and ends the upstream early.
 */
package com.fennevik.common.android.utils.rx

import com.fennevik.common.android.base.BaseRxActivity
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
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import org.reactivestreams.Publisher
import org.reactivestreams.Subscription

/**
 * timeout is in milliseconds; zero or a negative value turns the timer off, so the dialog stays
 * until the stream terminates or is disposed.
 */
class ProgressTransformer<T>(private val activity: BaseRxActivity, private val timeout: Long) : FlowableTransformer<T, T>,
        SingleTransformer<T, T>, ObservableTransformer<T, T>, MaybeTransformer<T, T>, CompletableTransformer {

    /**
     * Used by the Single, Observable, Maybe and Completable overloads, which receive a Disposable
     * on subscribe. For example, with timeout 5000 the dialog is hidden and the upstream disposed
     * 5 s after subscription.
     */
    private fun showProgress(d: Disposable) {
        activity.showProgressDialog()
        // When a timeout is set, hide the dialog and dispose the upstream once it elapses
        if (timeout > 0) {
            // The timer's own subscription is not stored, and timer errors go to the empty
            // handler.
            Completable.timer(timeout, TimeUnit.MILLISECONDS)
                .compose(activity.applySchedulers<Any>())
                .subscribe({
                    activity.hideProgressDialog()
                    d.dispose()
                }, {})
        }
    }

    /**
     * Flowable counterpart, needed because Flowable hands a Subscription, not a Disposable, to
     * doOnSubscribe.
     */
    private fun showProgress(s: Subscription) {
        activity.showProgressDialog()
        // When a timeout is set, hide the dialog and cancel the upstream once it elapses
        if (timeout > 0) {
            Completable.timer(timeout, TimeUnit.MILLISECONDS)
                .compose(activity.applySchedulers<Any>())
                .subscribe({
                    activity.hideProgressDialog()
                    s.cancel()
                }, {})
        }
    }

    /**
     * doFinally hides the dialog on completion, error or disposal, so the dialog goes away on
     * every way the stream can end.
     */
    override fun apply(upstream: Flowable<T>): Publisher<T> = upstream.doOnSubscribe { showProgress(it) }.doFinally { activity.hideProgressDialog() }

    override fun apply(upstream: Single<T>): SingleSource<T> = upstream.doOnSubscribe { showProgress(it) }.doFinally { activity.hideProgressDialog() }

    override fun apply(upstream: Observable<T>): ObservableSource<T> = upstream.doOnSubscribe { showProgress(it) }.doFinally { activity.hideProgressDialog() }

    override fun apply(upstream: Maybe<T>): MaybeSource<T> = upstream.doOnSubscribe { showProgress(it) }.doFinally { activity.hideProgressDialog() }

    override fun apply(upstream: Completable): CompletableSource = upstream.doOnSubscribe { showProgress(it) }.doFinally { activity.hideProgressDialog() }
}
