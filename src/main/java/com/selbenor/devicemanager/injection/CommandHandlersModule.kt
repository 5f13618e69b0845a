/*
 * Registers the device manager's command, status and configuration services as Koin singletons.
 * Most entries are also bound to CommandHandler, so the same instance is returned for its own type
 * and for any lookup of CommandHandler implementations. Constructor arguments are resolved from
 * the container when each singleton is first built. A few lookups use qualifiers to pick a
 * specific observer, subject or observable.
 */
package com.selbenor.devicemanager.injection

import com.fennevik.scriptrunner.ScriptContext
import com.selbenor.devicemanager.status.StatusEvent
import io.reactivex.subjects.Subject
import org.koin.core.qualifier.TypeQualifier
import unnamed.GLOBAL_CONFIG_OBSERVABLE
import androidx.work.WorkerFactory
import com.selbenor.devicemanager.annoy.AnnoyUserManager
import com.selbenor.devicemanager.annoy.CommandOrder
import com.selbenor.devicemanager.configurableparameters.domain.BlockedParametersUseCase
import com.selbenor.devicemanager.configuration.ConfigurationTopicHandler
import com.selbenor.devicemanager.configuration.ConfigurationUnitsManager
import com.selbenor.devicemanager.configuration.PayloadDownloadTransformer
import com.selbenor.devicemanager.configuration.ScriptWorkerFactory
import com.selbenor.devicemanager.configuration.ScriptsManager
import com.selbenor.devicemanager.configuration.WhenFilter
import com.selbenor.devicemanager.facts.DeviceFacts
import com.selbenor.devicemanager.facts.JsonDeviceFacts
import com.selbenor.devicemanager.projection.ProjectionManager
import com.selbenor.devicemanager.retainedtopics.RetainedEnslavementTopicManager
import com.selbenor.devicemanager.retainedtopics.RetainedStatusTopicManager
import com.selbenor.devicemanager.status.BatteryMonitor
import com.selbenor.devicemanager.status.DeviceStatusManager
import com.selbenor.devicemanager.utils.ProcessWatcher
import com.fennevik.common.android.ssl.SslTunnelFactory
import com.fennevik.sqoolcommon.mqtt.MQTTManager
import com.fennevik.sqoolcommon.status.CommandHandler
import org.koin.core.module.dsl.new
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

val commandHandlersModule = module {
    single { new(::WhenFilter) }
    // Arguments are matched to the constructor by position. If the constructor's parameters
    // change, the qualified process event observer must stay sixth and the global config
    // observable eighth.
    single { ConfigurationTopicHandler(get(), get(), get(), get(), get(), get(PROCESS_EVENT_OBSERVER), get(), get(GLOBAL_CONFIG_OBSERVABLE), get()) } bind CommandHandler::class
    // One instance answers both DeviceFacts and CommandHandler lookups, and the referenced
    // definition builds it.
    single(definition = JsonDeviceFactsDefinition::invoke) binds arrayOf(DeviceFacts::class, CommandHandler::class)
    single(definition = MqttManagerDefinition::invoke) bind CommandHandler::class
    single { new(::SslTunnelFactory) }
    single(definition = PayloadDownloadTransformerDefinition::invoke) bind CommandHandler::class
    single(definition = ConfigurationUnitsManagerDefinition::invoke) bind CommandHandler::class
    single(definition = ProcessWatcherDefinition::invoke) bind CommandHandler::class
    single(definition = AnnoyUserManagerDefinition::invoke) bind CommandHandler::class
    single { new(::BlockedParametersUseCase) }
    // The ScriptContext is picked by a qualifier built from its own class rather than by the
    // unqualified type.
    single { ScriptsManager(get(TypeQualifier(ScriptContext::class)), get(), get(), get()) } bind CommandHandler::class
    single { BatteryMonitor(get(), get(STATUS_EVENT_OBSERVER)) }
    // hide() passes the status subject on as a plain Observable, so this manager can subscribe but
    // cannot emit into it. DeviceStatusManager below receives the same subject the same way.
    single { RetainedStatusTopicManager(get<Subject<StatusEvent<*>>>(STATUS_EVENT_SUBJECT).hide(), get(), get()) }
    single { new(::RetainedEnslavementTopicManager) }
    single { DeviceStatusManager(get<Subject<StatusEvent<*>>>(STATUS_EVENT_SUBJECT).hide(), get(), get(), get(), get()) } bind CommandHandler::class
    single { ProjectionManager(get(), get(), get(STATUS_EVENT_OBSERVER), get(PROJECTION_EVENT_OBSERVER)) } bind CommandHandler::class
    // The same ScriptWorkerFactory instance is returned wherever a WorkerFactory or a
    // CommandHandler is requested.
    single { new(::ScriptWorkerFactory) } binds arrayOf(WorkerFactory::class, CommandHandler::class)
    single { new(::CommandOrder) } bind CommandHandler::class
}
