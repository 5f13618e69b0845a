/*
 * Builds a single stream of global configuration actions by merging those from the MQTT topic with
 * ones pushed in locally, then passing the result through withCleaning alongside the configuration
 * files stream. Local pushes go through one shared PublishSubject, which is bound twice: as an
 * Observer for senders and as a hidden Observable for the merge. The qualifiers let Koin tell
 * apart bindings that share the same generic type.
 */
package unnamed

import com.selbenor.devicemanager.configuration.GlobalConfigAction
import com.selbenor.devicemanager.configuration.getGlobalConfigActionTopicObservable
import com.selbenor.devicemanager.configuration.withCleaning
import com.selbenor.devicemanager.utils.DeviceManagerConfigurationFiles
import com.fennevik.sqoolcommon.mqtt.MQTTManager
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import org.koin.core.qualifier.StringQualifier
import org.koin.core.qualifier.named
import org.koin.dsl.module

val GLOBAL_CONFIG_OBSERVABLE: StringQualifier = named("GlobalConfigObservable")
val GLOBAL_CONFIG_INJECTER: StringQualifier = named("GlobalConfigInjecter")
val GLOBAL_CONFIG_INJECTABLE: StringQualifier = named("GlobalConfigInjectable")
val GLOBAL_CONFIG_INJECT: StringQualifier = named("GlobalConfigInjec")

val globalActionModule = module {

    // The one subject behind both the injecter and the injectable stream; as a PublishSubject,
    // subscribers see only actions sent after they subscribe.
    single<Subject<GlobalConfigAction>>(GLOBAL_CONFIG_INJECT) {
        PublishSubject.create<GlobalConfigAction>()
    }

    single<Observable<GlobalConfigAction>>(GLOBAL_CONFIG_INJECTABLE) {
        // hide() stops consumers of this stream from casting it back to a Subject and emitting
        // into it.
        get<Subject<GlobalConfigAction>>(GLOBAL_CONFIG_INJECT).hide()
    }

    single<Observer<GlobalConfigAction>>(GLOBAL_CONFIG_INJECTER) {
        // Same instance as the subject, so anything passed to onNext here reaches the merged
        // stream below.
        get<Subject<GlobalConfigAction>>(GLOBAL_CONFIG_INJECT)
    }

    single<Observable<GlobalConfigAction>>(GLOBAL_CONFIG_OBSERVABLE) {
        get<MQTTManager>().getGlobalConfigActionTopicObservable()
                .mergeWith(get<Observable<GlobalConfigAction>>(GLOBAL_CONFIG_INJECTABLE))
                .withCleaning(
                        get<Observable<DeviceManagerConfigurationFiles>>(named<DeviceManagerConfigurationFiles>())
                )
    }
}
