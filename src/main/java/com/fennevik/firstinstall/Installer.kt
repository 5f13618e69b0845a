/*
 * Runs a resumable installation as an RxJava stream. State comes from an encrypted state file or,
 * when that is missing or unreadable, from a units file verified against the certificate. Next,
 * payload directories are checked against the certificate, and then each unit's script runs in
 * list order. After each stage the state is encrypted, written back and emitted, so a restarted
 * run resumes from the stored unit statuses. A unit runs only if its status is NotStarted, Skipped
 * or Ongoing and its payload is Verified.
 */
package com.fennevik.firstinstall

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.fennevik.common.context.Crypter
import com.fennevik.common.encryption.Encryption
import com.fennevik.common.log.Log
import com.fennevik.scriptrunner.ScriptExecutionResult
import com.fennevik.scriptrunner.ScriptExecutorFactory
import com.fennevik.sqoolcommon.security.SignedDirectory
import com.fennevik.sqoolcommon.security.SignedDirectoryError
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.security.cert.X509Certificate
import java.util.logging.Level
import java.util.logging.Logger

private val LOG: Logger = Logger.getLogger("Installer")

fun InstallationContext.loadState(
    gson: Gson,
    certificate: X509Certificate,
    cipher: Crypter
): InstallationState {
    // Decrypt or parse failures are logged and turn into null, so a corrupt state file falls
    // through to a rebuild from the units file instead of aborting.
    val stateLoaded = if (stateFile.exists() && stateFile.isFile) {
        try {
            val content = cipher.decrypt(stateFile.readText())
            val state: InstallationState = gson.fromJson(content, InstallationState::class.java)
            state
        } catch (e: Exception) {
            if (LOG.isLoggable(Level.WARNING)) {
                val logData = Log.getLogData(3)
                LOG.logp(
                    Level.WARNING,
                    logData.className,
                    logData.toString(),
                    "Error while loading state file ${stateFile.absolutePath}",
                    e
                )
            }
            null
        }
    } else {
        null
    }

    if (stateLoaded != null) {
        return stateLoaded
    }

    // No usable saved state: build a fresh one from the signed units file
    if (!path.exists() || !path.isDirectory || !unitsFile.exists() || !unitsFile.isFile) {
        // Reached only when no saved state was usable, and the message names all three paths so
        // the failing one can be spotted.
        throw InstallationStateException("Bad context base=${path.absolutePath}, units=${unitsFile.absolutePath}, state=${stateFile.absolutePath}")
    }

    // A null from loading and verifying the units file becomes InstallationStateException, and a
    // fresh state starts from the base path and the parsed unit list.
    return Encryption.loadAndVeryFile(certificate, unitsFile)
        ?.let { unitsJson: String ->
            val units = gson.fromJson<List<InstallationUnit>>(unitsJson, UnitsToken.type)
            InstallationState(path.absolutePath, units!!)
        } ?: throw InstallationStateException("Couldn't read units file ${unitsFile.absolutePath}")
}

fun InstallationContext.persistState(
    state: InstallationState,
    gson: Gson,
    cipher: Crypter
): InstallationState {
    // The whole file is replaced on each call and holds ciphertext, so loadState must be given the
    // same Crypter to read it back.
    stateFile.writeText(cipher.encrypt(gson.toJson(state)))
    return state
}

fun InstallationState.verifyPayloads(
    certificate: X509Certificate
): InstallationState {

    // Units sharing a payload directory share its verification result
    unitStates.groupBy { it.payloadPath }.forEach { (payloadPath: String, units: List<InstallationUnitState>) ->
        if (!File(payloadPath).exists()) {
            // A missing directory is marked without attempting any signature check.
            units.forEach { it.payloadStatus = PayloadStatus.NotExisting }
        } else {
            val directory = SignedDirectory(File(payloadPath))
            try {
                // Only SignedDirectoryError is caught, so any other exception from the check
                // propagates out of verifyPayloads.
                directory.check(certificate)
                units.forEach { it.payloadStatus = PayloadStatus.Verified }
            } catch (e: SignedDirectoryError) {
                units.forEach {
                    it.payloadStatus = PayloadStatus.SignatureError
                    it.payloadErrorType = e.type
                }
            }
        }
    }

    // Set even when some payloads failed. Whether a unit runs is decided per unit in execute.
    status = InstallationStatus.PayloadsVerified
    return this
}

fun InstallationUnitState.execute(
    scriptFactory: ScriptExecutorFactory,
    gson: Gson
): Single<InstallationUnitState> {
    if (LOG.isLoggable(Level.FINE)) {
        val logData = Log.getLogData(3)
        LOG.logp(
            Level.FINE,
            logData.className,
            logData.toString(),
            "Starting execution of payload $name with status $status and payload status $payloadStatus and error $payloadErrorType...",
            null as Throwable?
        )
    }

    // Ongoing is included so that a unit interrupted mid-script in an earlier run is started
    // again. Skipped is included so that it is reconsidered once its payload verifies.
    when (status) {
        InstallationUnitStatus.NotStarted, InstallationUnitStatus.Skipped, InstallationUnitStatus.Ongoing -> {
            if (payloadStatus != PayloadStatus.Verified) {
                if (LOG.isLoggable(Level.FINE)) {
                    val logData = Log.getLogData(3)
                    LOG.logp(
                        Level.FINE,
                        logData.className,
                        logData.toString(),
                        "Payload status doesn't allow execution. Skipping...",
                        null as Throwable?
                    )
                }
                // For example, a unit with SignatureError becomes Skipped now and runs on a later
                // pass if its payload status is Verified by then.
                status = InstallationUnitStatus.Skipped
                return Single.just(this)
            }
            return scriptFactory
                .create(getScriptContext())
                .perform()
                .map { executionResults: ScriptExecutionResult ->
                    this.executionResult = executionResults
                    this.status = InstallationUnitStatus.Executed
                    this
                }
                .onErrorReturn { error: Throwable ->
                    this.exception = gson.toJsonTree(error) as JsonObject
                    this.status = InstallationUnitStatus.ExecutionError
                    this
                }
        }
        else -> {
            if (LOG.isLoggable(Level.FINE)) {
                val logData = Log.getLogData(3)
                LOG.logp(
                    Level.FINE,
                    logData.className,
                    logData.toString(),
                    "Payload doesn't need to be executed.",
                    null as Throwable?
                )
            }
            return Single.just(this)
        }
    }
}


fun InstallationContext.persistStateAndEmit(
    state: InstallationState,
    emitter: ObservableEmitter<InstallationState>,
    gson: Gson,
    cipher: Crypter
) {
    persistState(state, gson, cipher)
    // The state is written before it is emitted, so whatever a subscriber sees is already on disk.
    emitter.onNext(state)
}

fun Observable<InstallationState>.persistAndEmit(
    emitter: ObservableEmitter<InstallationState>,
    installationContext: InstallationContext,
    gson: Gson,
    cipher: Crypter
): Observable<InstallationState> {
    // A side effect only: each state is saved and pushed to the outer emitter, then passed on
    // unchanged to the next operator.
    return this.doOnNext { state: InstallationState ->
        installationContext.persistStateAndEmit(state, emitter, gson, cipher)
    }
}

fun installationObservable(
    installationContext: InstallationContext,
    scriptFactory: ScriptExecutorFactory,
    gson: Gson,
    certificate: X509Certificate,
    cipher: Crypter
): Observable<InstallationState> {
    // Intermediate states reach the emitter through persistAndEmit, and the final Done state
    // arrives through the subscribe callback below. Disposing the outer subscription disposes the
    // inner chain through setCancellable.
    return Observable.create { emitter: ObservableEmitter<InstallationState> ->
        Observable.fromCallable { installationContext.loadState(gson, certificate, cipher) }
            .subscribeOn(Schedulers.io())
            .persistAndEmit(emitter, installationContext, gson, cipher)
            .map { it.verifyPayloads(certificate) }
            .persistAndEmit(emitter, installationContext, gson, cipher)
            .switchMap { state: InstallationState ->
                state.status = InstallationStatus.Ongoing
                installationContext.persistStateAndEmit(state, emitter, gson, cipher)
                // The unit states are mutated in place, so the shared state object always reflects
                // the progress of every unit so far.
                Observable.fromIterable(state.unitStates)
                    .map {
                        // blockingGet makes the units run one after another on the io thread, in
                        // list order. For example, with three units, the second unit starts only
                        // after the first one's result is stored.
                        it.execute(scriptFactory, gson).blockingGet()
                    }.doOnNext {
                        // The entire state is saved after each unit, so a crash loses at most the
                        // unit that was running.
                        installationContext.persistStateAndEmit(
                            state,
                            emitter,
                            gson,
                            cipher
                        )
                    }
                    .lastOrError()
                    .flatMapObservable {
                        // With an empty unit list, lastOrError signals NoSuchElementException
                        // instead, so Done is never set and the error reaches the emitter.
                        state.status = InstallationStatus.Done
                        // Saved without emitting here, because the Observable.just below carries
                        // this state to the outer subscribe, which emits it.
                        installationContext.persistState(state, gson, cipher)
                        Observable.just(state)
                    }
            }
            .subscribe({ emitter.onNext(it) }, { emitter.tryOnError(it) }, { emitter.onComplete() })
            .apply { emitter.setCancellable { dispose() } }
    }
}
