package com.selbenor.devicemanager.utils

import android.content.Context

import com.selbenor.devicemanager.R
import com.selbenor.devicemanager.configuration.PayloadProgress
import com.selbenor.devicemanager.configuration.SingleJarManager
import com.selbenor.devicemanager.j2v8.library.NotificationParams
import com.selbenor.devicemanager.j2v8.library.NotificationProgess
import com.fennevik.firstinstall.InstallationState
import com.fennevik.firstinstall.InstallationStatus
import com.fennevik.firstinstall.InstallationUnitState
import com.fennevik.firstinstall.InstallationUnitStatus
import com.fennevik.firstinstall.PayloadStatus
import com.fennevik.scriptrunner.ScriptState
import com.fennevik.scriptrunner.ScriptStatus
import com.fennevik.sqoolcommon.security.SignedDirectoryErrorType

/**
 * Represents the global state of the device configuration.
 */
val InstallationStatus.globalState: ProcessWatcher.GlobalState
    get() = when (this) {
        InstallationStatus.NotStarted -> ProcessWatcher.GlobalState.IDLE
        // Verified payloads map to DOWNLOADING, not RUNNING, which starts only with Ongoing. This
        // mapping never produces GlobalState.ERROR.
        InstallationStatus.PayloadsVerified -> ProcessWatcher.GlobalState.DOWNLOADING
        InstallationStatus.Ongoing -> ProcessWatcher.GlobalState.RUNNING
        InstallationStatus.Done -> ProcessWatcher.GlobalState.DONE
    }

/**
 * @see [SingleJarManager.State]
 */
internal val InstallationUnitState.payloadState: SingleJarManager.State
    get() = when (payloadStatus) {
        PayloadStatus.NotExisting -> SingleJarManager.State.EMPTY
        PayloadStatus.NotVerified -> SingleJarManager.State.TODO
        PayloadStatus.Verified -> SingleJarManager.State.OK
        PayloadStatus.SignatureError -> SingleJarManager.State.ERROR
    }

/**
 * @see [SingleJarManager.Error]
 */
internal val InstallationUnitState.payloadError: SingleJarManager.Error
    get() = when (payloadErrorType) {
        // A null error type means the payload has no error; this is the only case that yields
        // NONE.
        null -> SingleJarManager.Error.NONE
        // Missing signed files and a bad signature both become SIGNATURE, so the resulting Error
        // cannot tell them apart.
        SignedDirectoryErrorType.NoSignedFiles -> SingleJarManager.Error.SIGNATURE
        SignedDirectoryErrorType.BadSignature -> SingleJarManager.Error.SIGNATURE
        SignedDirectoryErrorType.FileError -> SingleJarManager.Error.OTHER
        SignedDirectoryErrorType.SignatureFilesMissing -> SingleJarManager.Error.FORMAT
    }

/**
 * The unit state carries no index, so every status built here has unitIndex -1 and is identified
 * by name only.
 */
internal val InstallationUnitState.unitStatusPayloadStatus: com.selbenor.devicemanager.configuration.PayloadStatus
    get() = com.selbenor.devicemanager.configuration.PayloadStatus(
        unitIndex = -1,
        unitId = name,
        status = SingleJarManager.Status(payloadState, payloadError)
    )

internal val InstallationUnitState.executionState: ScriptState
    get() = when (status) {
        InstallationUnitStatus.NotStarted -> ScriptState.NOT_STARTED
        // Skipping counts as SKIPPED only when the payload was verified; a unit skipped with a
        // missing, unverified or badly signed payload is reported as FAILED.
        InstallationUnitStatus.Skipped -> if (payloadStatus == PayloadStatus.Verified) {
            ScriptState.SKIPPED
        } else {
            ScriptState.FAILED
        }
        InstallationUnitStatus.Ongoing -> ScriptState.RUNNING
        InstallationUnitStatus.Executed -> ScriptState.OK
        InstallationUnitStatus.ExecutionError -> ScriptState.FAILED
    }

/**
 * The unit's name becomes unitId and its description becomes the displayed name.
 */
internal val InstallationUnitState.unitStatus: ConfigurationUnitStatus
    get() = ConfigurationUnitStatus(
        unitId = name,
        name = description,
        jarStatus = unitStatusPayloadStatus,
        executionState = executionState,
    )

/**
 * One status per unit, in the order of unitStates; no units gives an empty list.
 */
internal val InstallationState.unitStatuses: List<ConfigurationUnitStatus>
    get() = unitStates.map { it.unitStatus }

/**
 * Converts a script status into a notification param.
 */
internal fun ScriptStatus.notification(
    id: Int,
    context: Context,
): NotificationParams = NotificationParams(
    id = prettyName,
    title = context.getString(state.labelId),
    identifier = id,
    alarm = onGoing,
    group = "download_group",
    foregroundNotificationMask = 1,
    sticky = !onGoing,
    priority = -1,
    progress = if (onGoing) NotificationProgess(100, 0, true) else null,
    silent = false
)

/**
 * Converts a payload progress into a notification param.
 */
internal fun PayloadProgress.notification(id: Int): NotificationParams =
    NotificationParams(
        id = name,
        title = "$percent %",
        identifier = id,
        alarm = true,
        group = "download_group",
        foregroundNotificationMask = 1,
        sticky = false,
        priority = -1,
        progress = NotificationProgess(
            maxPercent = 100,
            percent = percent,
            indeterminate = percent == 0
        ),
        silent = false
    )

//region Labels resources

/**
 * @see [ScriptState] Labels resources
 */
internal val ScriptState.labelId: Int
    get() = when (this) {
        ScriptState.NOT_STARTED -> R.string.script_state_not_started
        ScriptState.RUNNING -> R.string.script_state_running
        ScriptState.SKIPPED -> R.string.script_state_skipped
        ScriptState.FAILED -> R.string.script_state_failed
        ScriptState.OK -> R.string.script_state_ok
    }

/**
 * @see [SingleJarManager.State] Labels resources
 */
internal val SingleJarManager.State.labelId: Int
    get() = when (this) {
        SingleJarManager.State.EMPTY -> R.string.payload_state_empty
        SingleJarManager.State.TODO -> R.string.payload_state_todo
        SingleJarManager.State.DOWNLOADING -> R.string.payload_state_downloading
        SingleJarManager.State.DOWNLOADED -> R.string.payload_state_downloaded
        SingleJarManager.State.OK -> R.string.payload_state_ok
        SingleJarManager.State.ERROR -> R.string.payload_state_error
    }

/**
 * @see [ProcessWatcher.GlobalState] Labels resources
 */
internal val ProcessWatcher.GlobalState.labelId: Int
    get() = when (this) {
        ProcessWatcher.GlobalState.IDLE -> R.string.global_state_idle
        ProcessWatcher.GlobalState.DOWNLOADING -> R.string.global_state_downloading
        ProcessWatcher.GlobalState.RUNNING -> R.string.global_state_running
        ProcessWatcher.GlobalState.DONE -> R.string.global_state_done
        // ERROR has a label even though globalState never returns it.
        ProcessWatcher.GlobalState.ERROR -> R.string.global_state_errror
    }

//endregion
