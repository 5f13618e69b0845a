package com.selbenor.devicemanager.configuration

import com.google.gson.Gson
import com.selbenor.devicemanager.model.PlatformEvent
import com.selbenor.devicemanager.model.TriggerType
import com.selbenor.devicemanager.utils.resultsDirectory
import com.fennevik.common.context.ExecutionContext
import com.fennevik.common.log.Log
import com.fennevik.common.utils.SequentialTransformer
import com.fennevik.common.utils.tryOrNull
import com.fennevik.scriptrunner.ScriptExecutionResult
import com.selbenor.devicemanager.configuration.PayloadExecutorFactory.Companion.flagNativeExecutorsPayload
import com.selbenor.devicemanager.j2v8.scriptContext
import com.fennevik.common.android.yinInstallDirectory
import com.fennevik.firstinstall.InstallationContext
import com.fennevik.firstinstall.installationObservable
import com.fennevik.scriptrunner.ScriptContext
import com.fennevik.scriptrunner.ScriptExecutorFactory
import com.fennevik.scriptrunner.ScriptRunEvent
import com.fennevik.sqoolcommon.status.Command
import com.fennevik.sqoolcommon.status.CommandHandler
import com.fennevik.sqoolcommon.status.NameArgument
import com.fennevik.sqoolcommon.tracking.ProcessEvent
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject
import java.io.FileWriter
import java.security.cert.X509Certificate
import java.util.logging.Level
import java.util.logging.Logger

private val LOG = Logger.getLogger(ConfigurationUnitsManager::class.java.name)

/**
 * Maps a platform event to the trigger type it fires. Event types not listed give null.
 */
val PlatformEvent.Type.trigger: TriggerType?
    get() = when (this) {
        PlatformEvent.Type.BOOT -> TriggerType.BOOT
        PlatformEvent.Type.CONNECTED -> TriggerType.CONNECTIVITY_GAIN
        PlatformEvent.Type.DISCONNECTED -> TriggerType.CONNECTIVITY_LOSS
        PlatformEvent.Type.WIFI_ADD -> TriggerType.WIFI_ADD
        PlatformEvent.Type.WIFI_REMOVE -> TriggerType.WIFI_REMOVE
        PlatformEvent.Type.WIFI_CHANGE -> TriggerType.WIFI_CHANGED
        PlatformEvent.Type.APPLICATION_ADD -> TriggerType.APPLICATION_ADD
        PlatformEvent.Type.APPLICATION_REMOVE -> TriggerType.APPLICATION_REMOVE
        PlatformEvent.Type.APPLICATION_CHANGE -> TriggerType.PACKAGE_CHANGED
        // An update counts as a boot, so boot-triggered units run again after it.
        PlatformEvent.Type.UPDATED -> TriggerType.BOOT
        PlatformEvent.Type.CONFIGURED -> TriggerType.CONFIGURATION
        PlatformEvent.Type.RUN_UNIT -> TriggerType.SCHEDULE
        else -> null
    }

/**
 * Does nothing and returns null when the result has no name. Otherwise writes "<name>.result.json"
 * into the results directory, so "wifi" gives "wifi.result.json".
 */
fun ScriptExecutionResult.persist(
        context: ExecutionContext,
        gson: Gson
) =
        name?.let {
            tryOrNull {
                val file = context.resultsDirectory.resolve(it + ".result.json")
                // Checked first so the caller lookup in getLogData only runs when FINE is enabled.
                if (LOG.isLoggable(Level.FINE)) {
                    val logData = Log.getLogData(3)
                    LOG.logp(
                        Level.FINE,
                        logData.className,
                        logData.toString(),
                        "Writing result to file ${file.absolutePath}",
                        null as Throwable?
                    )
                }
                // Needed when the results directory does not exist yet, or FileWriter would fail.
                file.parentFile?.mkdirs()
                // use closes the writer even if serialization throws.
                FileWriter(file).use { gson.toJson(this, it) }
            }
        }

/**
 * Runs the units of the configuration through the payload executors when their triggers fire: a
 * new configuration fires `configuration` (as a CONFIGURED platform event), the other platform
 * events theirs. Units run one at a time, while the global action lets configurations run; each
 * result is reported to the process events and persisted. Under INSTALL it runs the first install
 * instead. As the "units" command handler it lists the units and runs one by name.
 */
class ConfigurationUnitsManager(
    configurationObservable: Observable<Payloads>,
    private val context: ExecutionContext,
    private val gson: Gson,
    private val scriptExecutorFactory: ScriptExecutorFactory,
    platformEventsObservable: Observable<PlatformEvent>,
    private val platformEventObserver: Observer<PlatformEvent>,
    globalConfigActionObservable: Observable<GlobalConfigAction>,
    private val processEventObserver: Observer<ProcessEvent<*>>,
    private val certificate: X509Certificate
) : CommandHandler {
    override val command = "units"

    @Volatile
    private var units: Payloads = emptyMap()
    private val toRun = PublishSubject.create<ScriptContext>()
    private val disposables = CompositeDisposable()

    init {
        disposables.add(configurationObservable.subscribe({
            units = it
            platformEventObserver.onNext(PlatformEvent(PlatformEvent.Type.CONFIGURED))
        }, { LOG.log(Level.SEVERE, "configuration", it) }))
        // Each event is weighed against the action in force when it comes; a later action does
        // not replay it.
        disposables.add(platformEventsObservable
            .withLatestFrom(globalConfigActionObservable) { event, action -> event to action }
            .filter { (_, action) -> action.has(GlobalConfigCommand.RUN_CONFIGURATIONS) }
            .subscribe { (event, _) ->
                event.type.trigger?.let { trigger ->
                    units.values.filter { trigger in it.triggers }.forEach { toRun.onNext(it.scriptContext(context, trigger.value, it.flagNativeExecutorsPayload())) }
                }
            })
        // Units start on the main thread, also after a unit that ended on its script's thread (which
        // ends with it): native executors follow the system from its looper.
        disposables.add(toRun.compose(SequentialTransformer<ScriptContext, ScriptExecutionResult> { unit ->
            Single.defer { scriptExecutorFactory.create(unit).perform() }.subscribeOn(AndroidSchedulers.mainThread())
        }).subscribe({ result ->
            result.persist(context, gson)
            processEventObserver.onNext(ScriptRunEvent(result))
        }, { LOG.log(Level.SEVERE, "units", it) }))
        disposables.add(globalConfigActionObservable.distinctUntilChanged()
            .switchMap { action ->
                if (action == GlobalConfigAction.INSTALL) {
                    // A failed install is reported and ends there; a later INSTALL tries again.
                    installationObservable(InstallationContext(yinInstallDirectory), scriptExecutorFactory, gson, certificate, context.crypter)
                        .doOnError { LOG.log(Level.SEVERE, "installation", it) }
                        .onErrorResumeNext(Observable.empty())
                } else {
                    Observable.empty()
                }
            }
            .subscribe { processEventObserver.onNext(InstallationEvent(it)) })
    }

    /** Runs the unit named [name] under [trigger]; false when there is no such unit. */
    fun run(name: String?, trigger: String): Boolean = units[name]?.let {
        toRun.onNext(it.scriptContext(context, trigger, it.flagNativeExecutorsPayload()))
        true
    } ?: false

    override fun handleCommand(command: Command): Maybe<*> = when (command.command.lowercase()) {
        "list" -> Maybe.just(units.mapValues { (_, unit) -> unit.triggers })
        "run" -> command.withArguments(gson, NameArgument::class.java) { arg ->
            Maybe.just(if (run(arg.name, "command")) "ok" else "Unknown unit ${arg.name}")
        }
        else -> Maybe.just("Unknown command ${command.command}")
    }
}
