/*
 * Tracks device configuration, payload downloads and script runs from a stream of process events,
 * and turns that into a status list for the UI and into Android notifications. ProcessWatcher
 * folds each event into its maps on the main thread. A one-second timer, also on the main thread,
 * rebuilds the display list from those maps, reposts or cancels notifications and pushes the list
 * to the UI observer. A global state comes from the installation status when one is set, otherwise
 * from counting configuration unit states, and is republished after each change that can move it.
 * start must run before anything is received. The extension properties at the end map
 * installation-library types to payload and script states and to label string resource ids.
 */
package com.selbenor.devicemanager.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.google.gson.Gson
import com.selbenor.devicemanager.R
import com.selbenor.devicemanager.configuration.ConfigurationListEvent
import com.selbenor.devicemanager.configuration.GlobalConfigAction
import com.selbenor.devicemanager.configuration.GlobalConfigActionResponse
import com.selbenor.devicemanager.configuration.GlobalConfigCommand
import com.selbenor.devicemanager.configuration.InstallationEvent
import com.selbenor.devicemanager.configuration.NewConfigurationEvent
import com.selbenor.devicemanager.configuration.PayloadError
import com.selbenor.devicemanager.configuration.PayloadErrorEvent
import com.selbenor.devicemanager.configuration.PayloadProgress
import com.selbenor.devicemanager.configuration.PayloadProgressEvent
import com.selbenor.devicemanager.configuration.PayloadStatus
import com.selbenor.devicemanager.configuration.PayloadStatusListEvent
import com.selbenor.devicemanager.configuration.ScriptDeleteEvent
import com.selbenor.devicemanager.configuration.SingleJarManager
import com.selbenor.devicemanager.j2v8.library.NotificationParams
import com.selbenor.devicemanager.model.JarPayloadItem
import com.fennevik.firstinstall.InstallationState
import com.fennevik.scriptrunner.ScriptRunEvent
import com.fennevik.scriptrunner.ScriptState
import com.fennevik.scriptrunner.ScriptStatus
import com.fennevik.sqoolcommon.mqtt.ConfigurationItem
import com.fennevik.sqoolcommon.mqtt.MqttServerEvent
import com.fennevik.sqoolcommon.mqtt.MqttServerStatusEvent
import com.fennevik.sqoolcommon.status.Command
import com.fennevik.sqoolcommon.status.CommandHandler
import com.fennevik.sqoolcommon.tracking.ProcessEvent
import com.fennevik.sqoolcommon.tracking.Separator
import com.fennevik.sqoolcommon.tracking.ServerStatusItem
import com.fennevik.sqoolcommon.tracking.SimpleText
import com.fennevik.sqoolcommon.tracking.StatusItem
import com.fennevik.sqoolcommon.tracking.SubTitle
import com.fennevik.sqoolcommon.tracking.Title
import com.fennevik.sqoolcommon.tracking.UiReportingItem
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.TimeUnit
import java.util.logging.Logger
import com.selbenor.devicemanager.j2v8.library.NotificationProgress
import com.fennevik.firstinstall.InstallationStatus
import com.fennevik.firstinstall.InstallationUnitState
import com.fennevik.firstinstall.InstallationUnitStatus
import com.fennevik.firstinstall.PayloadStatus as InstallationPayloadStatus
import com.fennevik.sqoolcommon.security.SignedDirectoryErrorType

/**
 * Watches process events, keeps the UI reporting list and the download notifications up to date,
 * and answers the "watcher" commands.
 */
class ProcessWatcher(
    private val context: Context,
    private val deviceId:String,
    private val eventsObservable: Observable<ProcessEvent<*>>,
    private val uiReportingListObserver: Observer<List<UiReportingItem>>,
    private val globalConfigActionObservable: Observable<GlobalConfigAction>,
    private val globalConfigActionObserver: Observer<GlobalConfigAction>
):CommandHandler {
    /**
     * Answers to "watcher"; handleCommand then dispatches on the sub-command carried inside the
     * Command.
     */
    override val command: String = "watcher"
    /**
     * Summary of the whole process, shown on the status list under the global state label and
     * returned by the "state" command.
     */
    enum class GlobalState { IDLE, DOWNLOADING, RUNNING, DONE, ERROR }
    /**
     * A present installation status always decides the result through globalState, so the unit
     * counts below are used only when no installation status is set.
     */
    val state:GlobalState get() {
        this.installationState?.status?.let { status ->
            status.globalState.let {
                return it
            }
        }
        // Counts units per state, e.g. units DONE, DONE, RUNNING give {DONE=2, RUNNING=1}, which
        // is not all DONE and has no DOWNLOADING, so the result is RUNNING.
        val map = configurationUnitStatuses.values.map { it.state }.groupingBy { it }.eachCount()
        return when {
            // Branches are tried in order, so DOWNLOADING outranks RUNNING and both outrank ERROR.
            // With no units the DONE count is null, not 0, so an empty map falls through to IDLE.
            map[ConfigurationUnitStatus.State.DONE] == configurationUnitStatuses.size -> GlobalState.DONE
            (map[ConfigurationUnitStatus.State.DOWNLOADING] ?: 0) > 0 -> GlobalState.DOWNLOADING
            (map[ConfigurationUnitStatus.State.DOWNLOADING] ?: 0) == 0 && (map[ConfigurationUnitStatus.State.RUNNING] ?: 0) > 0 -> GlobalState.RUNNING
            (map[ConfigurationUnitStatus.State.ERROR]?:0) > 0 -> GlobalState.ERROR
            else -> GlobalState.IDLE
        }
    }
    /**
     * When non-null, this replaces the unit-count path in state and hides the groups and downloads
     * sections of the display list.
     */
    private var installationState: InstallationState? = null
    private var mqttServer: String=""
    /**
     * A label and a flag that is true in the inactive case; it starts as an empty label flagged
     * true until the first server status event.
     */
    private var serverStatus: Pair<String,Boolean> = "" to true
    /**
     * Replaced as a whole by each configuration list event; each item's topic becomes one line
     * under the groups title.
     */
    private var groups: List<ConfigurationItem> = mutableListOf()
    /**
     * Download rows keyed by payload name, or by a PayloadError's text for errors, mapped to a
     * label and an error flag. A payload list replaces the whole map, and CLEAR_CONFIGURATIONS
     * empties it.
     */
    private var downloadStatusMap: MutableMap<String, Pair<String, Boolean>> = mutableMapOf()
    /**
     * Execution rows keyed by a script's pretty name or an installation unit's description (name
     * when null), mapped to a label and a failed flag.
     */
    private val executionsMap: MutableMap<String, Pair<String, Boolean>> = mutableMapOf()
    /**
     * The same list instance is cleared and refilled every tick. It is handed to the UI observer
     * and returned by the "display" command, so holders of it see later rebuilds.
     */
    private var displayList:MutableList<UiReportingItem> = mutableListOf()
    /**
     * Holds the event, timer and global config subscriptions so stop can drop them together.
     */
    private val disposables = CompositeDisposable()
    private val notificationManager = (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    /**
     * Creates the low-importance channel for this app's notifications. It is only called from API
     * 26 on, where NotificationChannel exists.
     */
    private fun createNotificationChannel() {
        val name = context.getString(R.string.notifications_channel_name)
        val description = context.getString(R.string.notifications_channel_description)
        val channel = NotificationChannel("com.selbenor.devicemanager.notifications", name, NotificationManager.IMPORTANCE_LOW)
        channel.description = description
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * clear disposes the subscriptions but leaves the container usable, so start can add new ones
     * afterwards.
     */
    fun stop(){
        disposables.clear()
    }

    fun start(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            createNotificationChannel()
        }
        // Drops any earlier subscriptions, so calling start twice does not double every event and
        // timer tick.
        this.stop()

        // Work starts on the io scheduler but handlers run on the main thread, the same thread as
        // the timer, so map updates and list rebuilds do not interleave. Event types not listed
        // are ignored.
        disposables.add(eventsObservable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe {
            when (it) {
                is ConfigurationListEvent -> this.handleGroups(it.value)
                is NewConfigurationEvent -> this.handleNewConfiguration(it.value)
                is PayloadStatusListEvent -> this.handlePayloadList(it.value)
                is PayloadProgressEvent -> this.handleDownloadProgress(it.value)
                is PayloadErrorEvent -> this.handleDownloadError(it.value)
                is MqttServerEvent -> this.mqttServer=it.value
                is MqttServerStatusEvent -> this.handleServerStatus(it.value)
                is ScriptRunEvent -> this.handleExecution(it.value)
                is ScriptDeleteEvent -> this.handleExecutionDelete(it.value)
                is InstallationEvent -> this.handleInstallationState(it.value)
                else -> {
            }
            }
        })

        //every 1 sec
        disposables.add(Observable.interval(1, TimeUnit.SECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe {
            // Rebuilds the list first so the observer below gets this tick's contents. The
            // notifications are reposted on each tick even when nothing changed.
            refreshAdapterList()
            handleDownloadNotifications()
            uiReportingListObserver.onNext(displayList)
        })

        // An error ends this stream and leaves its message as the text shown for the global config
        // action.
        disposables.add(globalConfigActionObservable.subscribeBy(
            onError = {
                globalConfigAction = it.localizedMessage ?: "unknown globalConfig error"
            }
        ){
            //reset list
            globalConfigAction = it.name
            // Only the download and execution rows are emptied here; script statuses, unit
            // statuses and notification tracking stay as they are.
            if (it.has(GlobalConfigCommand.CLEAR_CONFIGURATIONS)) {
                downloadStatusMap.clear()
                executionsMap.clear()
            }
        })
    }

    /**
     * Name of the last global config action, or of its stream error, shown under the global config
     * action label.
     */
    private var globalConfigAction: String = "Unknown"

    /**
     * Rebuilds the unit statuses from a new configuration keyed by configuration name. It reuses
     * the latest known payload status by payload id and the latest script state by name, so events
     * that arrived earlier still apply.
     */
    private fun handleNewConfiguration(conf: Map<String, JarPayloadItem>) {
        this.configurationUnitStatuses = conf.map { ce -> val payloadItem = ce.value
            val payload=payloadItem.payload
            // If no payload list has yet reported this payload id, the unit starts with a default
            // SingleJarManager.Status.
            val payloadStatus = this.payloadStatuses[payload.id] ?: PayloadStatus(payload.id,payload.name, SingleJarManager.Status())
            ConfigurationUnitStatus(ce.key,payloadItem.description,payloadStatus,this.scriptStatuses[ce.key]?.state?:ScriptState.NOT_STARTED)
        }.associateBy { it.name }
        this.stateSubject.onNext(this.state)
    }

    /**
     * Starts at IDLE and receives the recomputed state after each handler that can change it; as a
     * BehaviorSubject it replays the latest value to each new subscriber.
     */
    private val stateSubject = BehaviorSubject.createDefault(GlobalState.IDLE)
    /**
     * Latest payload statuses keyed by payload id, filled by handlePayloadList.
     */
    private var payloadStatuses: Map<Int,PayloadStatus> = mapOf()
    /**
     * Keyed by unit name; replaced as a whole by a new configuration or an installation state.
     */
    private var configurationUnitStatuses: Map<String,ConfigurationUnitStatus> = mapOf()
    /**
     * Keyed by the script's name, unlike executionsMap and onGoingScriptStatuses, which use its
     * pretty name.
     */
    private val scriptStatuses = mutableMapOf<String, ScriptStatus>()
    /**
     * Refills the display list in a fixed order: serial, build, global config action, global
     * state, server, then groups and downloads when no installation state is set, then executions
     * when any exist, then a closing separator.
     */
    private fun refreshAdapterList() {
        displayList.clear()
        val serial = context.getString(R.string.serial_label)
        displayList.add(SubTitle(serial))
        
        displayList.add(SimpleText(deviceId))
        val build = context.getString(R.string.build_label)
        displayList.add(SubTitle(build))
        displayList.add(SimpleText("24022846"))

        val globalConfigActionPrefix = context.getString(R.string.global_config_action_label)
        displayList.add(SubTitle(globalConfigActionPrefix))

        displayList.add(SimpleText(globalConfigAction))

        val globalStateLabel = context.getString(R.string.global_state_label)
        displayList.add(SubTitle(globalStateLabel))
        // The label follows the state derived at this moment, so it changes by the next tick after
        // any handler updates the maps.
        val statusLabel = context.getString(this.state.labelId)
        displayList.add(SimpleText(statusLabel))
        displayList.add(Separator())

        val server = context.getString(R.string.server_label)
        displayList.add(SubTitle(server))
        displayList.add(ServerStatusItem(this.mqttServer, serverStatus.first, serverStatus.second))
        // While an installation state is present, groups and downloads are left out and only the
        // execution rows follow the server section.
        if (installationState== null) {
            displayList.add(Separator())
            val groupsTitle = context.getString(R.string.groups_title)
            displayList.add(Title(groupsTitle))
            val groupsSubTitle = context.getString(R.string.groups_sub_title)
            displayList.add(SubTitle(groupsSubTitle))
            groups.forEach { cfg -> displayList.add(SimpleText(cfg.topic)) }
            displayList.add(Separator())

            if (downloadStatusMap.isNotEmpty()) {
                val downloadTitle = context.getString(R.string.downloads_label)
                displayList.add(Title(downloadTitle))
                downloadStatusMap.forEach {
                    displayList.add(StatusItem(it.key, it.value.first, it.value.second))
                }
            }
            else{
                // With no download rows a single "no downloads" title stands in for the section.
                val noDownload = context.getString(R.string.no_downloads_label)
                displayList.add(Title(noDownload))
            }
        }
        // The executions section is left out entirely when no script or installation unit has
        // reported yet.
        if (executionsMap.isNotEmpty()) {
            displayList.add(Separator())
            val executionsLabel = context.getString(R.string.executions_label)
            displayList.add(Title(executionsLabel))
            executionsMap.forEach { displayList.add(StatusItem(it.key, it.value.first, it.value.second)) }
        }

        displayList.add(Separator())
    }

    /**
     * An active server gets the active label with a false flag, and an inactive one gets the
     * inactive label with a true flag.
     */
    private fun handleServerStatus(value: Boolean) {
        this.serverStatus= if(value){
            context.getString(R.string.active) to false
        }
        else{
            context.getString(R.string.inactive) to true
        }
    }


    /**
     * Keying by the error's text puts each error on its own row beside the payload's progress row;
     * only the next payload list removes it.
     */
    private fun handleDownloadError(value: PayloadError) {
        this.downloadStatusMap[value.toString()] = context.getString(R.string.error) to true
    }

    /**
     * Updates the execution row, the script status and, if a unit of that name exists, its
     * execution state, then republishes the global state.
     */
    private fun handleExecution(status: ScriptStatus) {
        this.executionsMap[status.prettyName] =
            context.getString(status.state.labelId) to (status.state == ScriptState.FAILED)
        this.scriptStatuses[status.name] = status
        configurationUnitStatuses[status.name]?.executionState = status.state
        this.stateSubject.onNext(this.state)
        // Only ongoing runs with a positive id and a name not starting with "~" get a
        // notification. Any other status removes the entry, e.g. an id of 0, so the next tick
        // cancels its notification.
        if(status.onGoing && status.id>0 && !status.name.startsWith("~"))
            this.onGoingScriptStatuses[status.prettyName]=status
        else
            this.onGoingScriptStatuses.remove(status.prettyName)
    }

    /**
     * The removed status supplies the pretty name that keys the other two maps; an unknown name
     * changes nothing.
     */
    private fun handleExecutionDelete(name: String) {
        this.scriptStatuses.remove(name)?.let {
            this.executionsMap.remove(it.prettyName)
            this.onGoingScriptStatuses.remove(it.prettyName)
        }
    }

    /**
     * Notification id per payload name or script pretty name. Both kinds share this map, so a
     * payload and a script with the same key share one id.
     */
    private val downloadNotificationIds = mutableMapOf<String,Int>()
    /**
     * Ids are taken by pre-increment, so the first one is NOTIFID_BASE + 1 = 2304311. This stays
     * clear of the group summary id at NOTIFID_BASE - 1.
     */
    private var nextNotificationId=NOTIFID_BASE

    private val downloadProgresses = mutableMapOf<String, PayloadProgress>()
    private val onGoingScriptStatuses = mutableMapOf<String,ScriptStatus>()
    /**
     * Posts the group summary while any download or ongoing script is tracked and cancels it
     * otherwise. The count in its title uses ids already assigned, so an entry first seen this
     * tick is counted only from the next tick.
     */
    private fun computeGroupDownloadNotification(){
        if (downloadProgresses.isEmpty() && onGoingScriptStatuses.isEmpty()) {
            notificationManager.cancel(NOTIFID_DONWLOAD_GROUP)
        } else {
            val title = context.resources.getQuantityString(R.plurals.downloads_plurals, this.downloadNotificationIds.size)
            val params = NotificationParams(title = title, id = NOTIFID_DONWLOAD_GROUP, group = DOWNLOAD_GROUP, isGroupSummary = true, isOngoing = false)
            notificationManager.notify(NOTIFID_DONWLOAD_GROUP, params.build(context))
        }
    }
    /**
     * Runs every tick: cancels notifications whose keys are no longer tracked, updates the
     * summary, then posts each download and ongoing script, assigning ids on first sight.
     */
    private fun handleDownloadNotifications(){
        // Keys with an id but neither a progress nor an ongoing script, e.g. ids {a, b}, progress
        // {a} and scripts {} leave [b]. The copy to a list lets the map be changed while
        // iterating.
        val toRemove = (this.downloadNotificationIds.keys - this.downloadProgresses.keys - this.onGoingScriptStatuses.keys).toList()
        // remove returns the id, which is then cancelled; a key that has no id cancels nothing.
        toRemove.forEach { this.downloadNotificationIds.remove(it)?.also(notificationManager::cancel) }
        this.computeGroupDownloadNotification()
        this.downloadProgresses.values.forEach { status ->
            val id = this.downloadNotificationIds.getOrPut(status.name) { ++this.nextNotificationId }
            notificationManager.notify(id,status.notification(id).build(context))
        }
        this.onGoingScriptStatuses.values.forEach { status ->
            val id = this.downloadNotificationIds.getOrPut(status.prettyName) { ++this.nextNotificationId }
            notificationManager.notify(id,status.notification(id,context).build(context))
        }
    }


    /**
     * A complete download shows the ended label and leaves downloadProgresses, so the next tick
     * cancels its notification. Otherwise the row shows e.g. "42 %".
     */
    private fun handleDownloadProgress(status: PayloadProgress){
        this.downloadStatusMap[status.name] = (if (status.complete) {context.getString(R.string.ended)} else {"${status.percent} %"}) to false
        if(status.complete)
            this.downloadProgresses.remove(status.name)
        else
            this.downloadProgresses[status.name] = status
    }

    /**
     * Replaces all download rows with one per listed payload, which drops earlier error and
     * progress rows. It re-indexes payload statuses by id and updates in place each unit whose
     * payload id is in the list.
     */
    private fun handlePayloadList(list: List<PayloadStatus>){
        this.downloadStatusMap = list.map { status ->
            status.name to (context.getString(status.status.state.labelId) to (status.status.state == SingleJarManager.State.ERROR))
        }.toMap().toMutableMap()
        this.payloadStatuses = list.map { it.id to it }.toMap()
        configurationUnitStatuses.forEach {
            this.payloadStatuses[it.value.payloadStatus.id]?.let { newStatus ->
                it.value.payloadStatus = newStatus
            }
        }
        this.stateSubject.onNext(this.state)
    }


    /**
     * A null state clears the installation mode and empties the unit statuses, so state counts
     * nothing and reports IDLE. Each unit writes an execution row, and rows for units missing from
     * a later state stay in place.
     */
    private fun handleInstallationState(installationState: InstallationState?) {
        this.installationState = installationState
        val unitStatuses = installationState?.unitStatuses ?: emptyList()
        configurationUnitStatuses = unitStatuses.associateBy { it.name }
        unitStatuses.forEach {
            executionsMap[it.description?:it.name] =  context.getString(it.executionState.labelId) to (it.executionState == ScriptState.FAILED)
        }
        this.stateSubject.onNext(this.state)
    }

    /**
     * The new groups appear on the next tick's rebuild of the display list.
     */
    private fun handleGroups(value: List<ConfigurationItem>) {
        groups = value
        var txt = ""
        value.forEach {
            txt += it.topic +"\n"
        }
    }


    /**
     * Sub-commands are matched case-insensitively, and an unknown one still succeeds with a
     * message naming it. For "global", valueOf throws for a name that is not a GlobalConfigAction
     * constant, and the !! throws when the field is missing.
     */
    override fun handleCommand(command: Command): Maybe<*> {
        return when (command.command.lowercase()){
            "global" -> command.withArguments(Gson(), GlobalConfigActionResponse::class.java) {
                this.globalConfigActionObserver.onNext(GlobalConfigAction.valueOf(it.globalAction!!))
                Maybe.just("Ok")
            }
            "states" -> Maybe.just(this.configurationUnitStatuses.values.map { it.state })
            "list" -> Maybe.just(this.configurationUnitStatuses)
            "state" -> Maybe.just(this.state)
            "display" -> Maybe.just(this.displayList)
            else -> Maybe.just("Unknown command ${command.command}")
        }
    }

    companion object {
        val LOG: Logger = Logger.getLogger(ProcessWatcher::class.java.name)
        const val DOWNLOAD_GROUP = "download_group"
        /**
         * Base for notification ids. Download and script notifications take ids above it, and the
         * group summary takes the id just below it.
         */
        const val NOTIFID_BASE=2304310
        const val NOTIFID_DONWLOAD_GROUP=NOTIFID_BASE-1
    }

}

/**
 * Represents the global state of the device configuration.
 */
val InstallationStatus.globalState: ProcessWatcher.GlobalState
    get() = when (this) {
        // None of the installation statuses maps to ERROR, so while an installation status is
        // present the global state is never ERROR.
        InstallationStatus.NotStarted -> ProcessWatcher.GlobalState.IDLE
        InstallationStatus.PayloadsVerified -> ProcessWatcher.GlobalState.DOWNLOADING
        InstallationStatus.Ongoing -> ProcessWatcher.GlobalState.RUNNING
        InstallationStatus.Done -> ProcessWatcher.GlobalState.DONE
    }

/**
 * @see [SingleJarManager.State]
 */
internal val InstallationUnitState.payloadState: SingleJarManager.State
    get() = when (payloadStatus) {
        InstallationPayloadStatus.NotExisting -> SingleJarManager.State.EMPTY
        InstallationPayloadStatus.NotVerified -> SingleJarManager.State.TODO
        InstallationPayloadStatus.Verified -> SingleJarManager.State.OK
        InstallationPayloadStatus.SignatureError -> SingleJarManager.State.ERROR
    }

/**
 * @see [SingleJarManager.Error]
 */
internal val InstallationUnitState.payloadError: SingleJarManager.Error
    get() = payloadErrorType.payloadError

/**
 * How a signed directory's error reads as a payload's, for installed units and downloaded
 * payloads alike.
 */
internal val SignedDirectoryErrorType?.payloadError: SingleJarManager.Error
    get() = when (this) {
        // No error type means no payload error. Both signature problems map to SIGNATURE, while
        // missing signature files count as FORMAT.
        null -> SingleJarManager.Error.NONE
        SignedDirectoryErrorType.NoSignedFiles -> SingleJarManager.Error.SIGNATURE
        SignedDirectoryErrorType.BadSignature -> SingleJarManager.Error.SIGNATURE
        SignedDirectoryErrorType.FileError -> SingleJarManager.Error.OTHER
        SignedDirectoryErrorType.SignatureFilesMissing -> SingleJarManager.Error.FORMAT
    }

/**
 * The unit state carries no index, so every status built here has id -1 and is identified
 * by name only.
 */
internal val InstallationUnitState.unitStatusPayloadStatus: com.selbenor.devicemanager.configuration.PayloadStatus
    get() = com.selbenor.devicemanager.configuration.PayloadStatus(
        id = -1,
        name = name,
        status = SingleJarManager.Status(payloadState, payloadError)
    )

/**
 * Maps an installation unit's progress onto script states, e.g. Ongoing becomes RUNNING and
 * Executed becomes OK.
 */
internal val InstallationUnitState.executionState: ScriptState
    get() = when (status) {
        InstallationUnitStatus.NotStarted -> ScriptState.NOT_STARTED
        // A skip counts as SKIPPED only when the payload was verified; a unit skipped over an
        // unverified or faulty payload is reported as FAILED.
        InstallationUnitStatus.Skipped -> if (payloadStatus == InstallationPayloadStatus.Verified) {
            ScriptState.SKIPPED
        } else {
            ScriptState.FAILED
        }
        InstallationUnitStatus.Ongoing -> ScriptState.RUNNING
        InstallationUnitStatus.Executed -> ScriptState.OK
        InstallationUnitStatus.ExecutionError -> ScriptState.FAILED
    }

/**
 * Combines the unit's name, description, derived payload status and execution state into the unit
 * status that state counts and the "list" command returns.
 */
internal val InstallationUnitState.unitStatus: ConfigurationUnitStatus
    get() = ConfigurationUnitStatus(
        name = name,
        description = description,
        payloadStatus = unitStatusPayloadStatus,
        executionState = executionState,
    )

/**
 * Keeps the order of the unit states, which is the order in which their execution rows are
 * written.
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
    id = id,
    title = context.getString(state.labelId),
    alarm = onGoing,
    group = "download_group",
    foregroundNotificationMask = 1,
    sticky = !onGoing,
    priority = -1,
    progress = if (onGoing) NotificationProgress(100, 0, true) else null,
    silent = false
)

/**
 * Converts a payload progress into a notification param.
 */
internal fun PayloadProgress.notification(id: Int): NotificationParams =
    NotificationParams(
        id = id,
        title = "$percent %",
        alarm = true,
        group = "download_group",
        foregroundNotificationMask = 1,
        sticky = false,
        priority = -1,
        progress = NotificationProgress(
            max = 100,
            progress = percent,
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
        // Label resource for each script state, used for execution rows and script notification
        // titles.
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
        // Label resource for each payload state, used for the download rows built from a payload
        // list.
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
        // Label resource for each global state, shown under the global state label.
        ProcessWatcher.GlobalState.IDLE -> R.string.global_state_idle
        ProcessWatcher.GlobalState.DOWNLOADING -> R.string.global_state_downloading
        ProcessWatcher.GlobalState.RUNNING -> R.string.global_state_running
        ProcessWatcher.GlobalState.DONE -> R.string.global_state_done
        ProcessWatcher.GlobalState.ERROR -> R.string.global_state_errror
    }

//endregion
