package com.selbenor.devicemanager.configuration

import com.google.gson.Gson
import com.selbenor.devicemanager.model.Payload
import com.fennevik.common.services.RequestPerformer
import com.fennevik.common.utils.fromFile
import com.fennevik.sqoolcommon.security.JarVerifier
import com.fennevik.sqoolcommon.security.SignedDirectoryError
import com.fennevik.sqoolcommon.tracking.ProcessEvent
import com.fennevik.sqoolcommon.util.digest
import com.selbenor.devicemanager.utils.payloadError
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okio.buffer
import okio.sink
import java.io.File
import java.io.IOException

/**
 * Keeps payload [id] as a verified signed directory, `<id>/payload` under [baseDirectory]: each
 * payload it is given is downloaded (unless the directory already holds that one), checked
 * against its digest and unpacked by the [jarVerifier]. Emits the status at each step, on the
 * main thread, where the [PayloadDownloadTransformer] keeps its state.
 */
class SingleJarManager(
    baseDirectory: File,
    private val id: Int,
    private val gson: Gson,
    private val jarVerifier: JarVerifier,
    private val performer: RequestPerformer,
    private val processEventObserver: Observer<ProcessEvent<*>>
) : ObservableTransformer<Payload, SingleJarManager.Status> {

    enum class State { EMPTY, TODO, DOWNLOADING, DOWNLOADED, OK, ERROR }

    enum class Error { NONE, SIGNATURE, FORMAT, OTHER }

    data class Status(val state: State = State.EMPTY, val error: Error = Error.NONE) {
        val hasError: Boolean get() = state == State.ERROR || error != Error.NONE
        /** Neither under way nor waiting: a download or a check has nothing left to do. */
        val stable: Boolean get() = state != State.TODO && state != State.DOWNLOADING && state != State.DOWNLOADED
        fun isOk() = state == State.OK
        fun isChanged(previous: Status?) = this != previous
    }

    private val directory = baseDirectory.resolve("$id/payload")
    private val jar = baseDirectory.resolve("$id/payload.jar")
    /** The payload the directory holds, kept once it is verified. */
    private val verified = baseDirectory.resolve("$id/payload.json")

    override fun apply(upstream: Observable<Payload>): ObservableSource<Status> = upstream.switchMap { payload ->
        val kept = runCatching { gson.fromFile<Payload>(verified, Payload::class.java) }.getOrNull()
        if (directory.isDirectory && payload.sameAs(kept)) {
            Observable.just(Status(State.OK))
        } else {
            download(payload).concatWith(Observable.fromCallable { verify(payload) })
                .onErrorReturn { error ->
                    processEventObserver.onNext(PayloadErrorEvent(PayloadError(payload.name, error)))
                    Status(State.ERROR, error.statusError)
                }
                .startWith(Status(State.TODO))
                .subscribeOn(Schedulers.io())
        }
    }.observeOn(AndroidSchedulers.mainThread())

    private fun download(payload: Payload): Observable<Status> {
        verified.delete()
        jar.parentFile.mkdirs()
        return performer.fetch(payload.downloadRequest, jar.sink().buffer())
            .map { progress ->
                val percent = if (progress.total > 0) (progress.current * 100 / progress.total).toInt() else 0
                processEventObserver.onNext(PayloadProgressEvent(payload.name, percent, false))
                Status(State.DOWNLOADING)
            }
            .distinctUntilChanged()
            .concatWith(Observable.fromCallable {
                processEventObserver.onNext(PayloadProgressEvent(payload.name, 100, true))
                val digest = payload.getDigestObject()
                if (jar.readBytes().digest(digest.algorithm) != digest.digest?.lowercase()) {
                    throw IOException("${payload.name}: digest differs from ${payload.digest}")
                }
                Status(State.DOWNLOADED)
            })
    }

    private fun verify(payload: Payload): Status {
        try {
            jarVerifier.unpack(jar, directory)
        } finally {
            jar.delete()
        }
        verified.writeText(gson.toJson(payload))
        return Status(State.OK)
    }

    /** A signed directory's error as installed units read it; any other failure is OTHER. */
    private val Throwable.statusError: Error
        get() = (this as? SignedDirectoryError)?.type?.payloadError ?: Error.OTHER
}
