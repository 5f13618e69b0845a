/*
 * Keeps the latest localization, connection, preferences and location in replaying subjects and
 * exposes each as a read-only stream and a current-value getter. Subclasses supply the defaults
 * and platform services; startMonitoring runs init, which pushes those defaults, so it must be
 * called before the getters are read.
 */
package com.fennevik.common.context

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject
import java.io.File
import java.io.IOException
import java.io.InputStream

abstract class RuntimeContext {

    /**
     * Each BehaviorSubject replays its latest value to new subscribers; subclasses emit later
     * updates through them.
     */
    protected val l10nSubject = BehaviorSubject.create<L10N>()
    protected val connectionSubject = BehaviorSubject.create<ConnectionType>()

    protected val preferencesSubject = BehaviorSubject.create<Preferences>()
    protected val locationSubject = BehaviorSubject.create<Location>()

    /**
     * hide() keeps callers from casting the stream back to a subject and emitting into it.
     */
    val l10nObservable: Observable<L10N> = l10nSubject.hide()
    val connectionObservable: Observable<ConnectionType> = connectionSubject.hide()

    val preferencesObservable: Observable<Preferences> = preferencesSubject.hide()
    val locationObservable: Observable<Location> = locationSubject.hide()

    /**
     * Throws NullPointerException if read before init has emitted a value.
     */
    val l10n: L10N
        get() = l10nSubject.value!!

    val connection: ConnectionType
        get() = connectionSubject.value!!

    val preferences: Preferences
        get() = preferencesSubject.value!!

    /**
     * Nullable because the location arrives asynchronously and may never arrive.
     */
    val location: Location?
        get() = locationSubject.value

    protected abstract val defaultConnection: ConnectionType

    protected abstract val defaultPreferences: Preferences

    protected abstract val defaultLocation: Single<Location>

    protected abstract val defaultL10N: L10N

    protected open fun init() {
        l10nSubject.onNext(defaultL10N)
        connectionSubject.onNext(defaultConnection)
        preferencesSubject.onNext(defaultPreferences)

        // A failed lookup is ignored, leaving the location subject empty.
        defaultLocation
                .subscribe(
                        { loc -> locationSubject.onNext(loc) },
                        { err -> })
    }

    open fun startMonitoring() {
        this.init()
    }

    open fun stopMonitoring() {

    }

    abstract fun getString(resourceId: Int): String

    abstract fun getString(resourceName: String): String

    abstract fun decypher(encodedKey: String, cypherKey: String): String

    abstract val buildDeviceId: String

    abstract fun fileObservable(file: File): Observable<File>

    @Throws(IOException::class)
    abstract fun getStaticAssetInputStream(assetId: String): InputStream?
}
