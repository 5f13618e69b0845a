/*
 * Builds a shared stream of global configuration actions from two MQTT topics and uses it to gate
 * other streams. getGlobalConfigActionTopicObservable parses messages into GlobalConfigAction
 * values, with a directory-based default. filterGlobalConfig then passes, replaces or drops items
 * according to the paired action. withCleaning clears configuration files before forwarding an
 * action that asks for it.
 */
package com.selbenor.devicemanager.configuration

import com.selbenor.devicemanager.utils.DeviceManagerConfigurationFiles
import com.fennevik.common.android.ContextUtils
import com.fennevik.common.log.fine
import com.fennevik.common.log.severe
import com.fennevik.common.utils.with
import com.fennevik.sqoolcommon.mqtt.MQTTManager
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import java.util.logging.Logger

private const val GLOBAL_BUILD_CONFIG = "android/24022846/configuration"
private val LOG = Logger.getLogger("GlobalConfig")
/**
 * Chosen once at initialization: INSTALL when the install directory exists as a directory,
 * otherwise PLAY. It is also the initial value for both topic subscriptions.
 */
val defaultGlobalAction = GlobalConfigActionResponse(
    if (ContextUtils.getYinInstallDirectory().exists() && ContextUtils.getYinInstallDirectory().isDirectory) "INSTALL" else "PLAY"

)

fun <T> Observable<T>.filterGlobalConfig(
    globalConfigObservable: Observable<GlobalConfigAction>,
    passThrough: GlobalConfigCommand,
    replace: GlobalConfigCommand? = null,
    replacement: T? = null
): Observable<T> {
    return this.with(globalConfigObservable)
        .switchMapMaybe<T> { (t, action) ->
            when {
                // The passThrough check comes first, so an action holding both commands emits the
                // original item, not the replacement.
                action.has(passThrough) -> Maybe.just(t)
                replace?.let { action.has(it) } == true -> Maybe.just(replacement)
                else -> Maybe.empty()
            }
        }
}

fun MQTTManager.getGlobalConfigActionTopicObservable(): Observable<GlobalConfigAction> {
    return topicObservable("android/configuration", defaultGlobalAction)
        .mergeWith(topicObservable(GLOBAL_BUILD_CONFIG, defaultGlobalAction))
        .map {
            return@map try {
                LOG.fine { "received globalAction message: $it" }
                GlobalConfigAction.valueOf((it.globalAction)!!)

            } catch (e: java.lang.Exception) {
                // A message with a null or unknown action name ends up here and maps to the
                // default instead of ending the stream.
                val default = defaultGlobalAction.globalAction!!
                LOG.severe(e) { "failed parsing globalAction message, fallback to action: $default" }
                return@map GlobalConfigAction.valueOf(default)

            }
        }
        .replay(1).autoConnect()
        .let {
            // Falls back to the default action when no message arrives within 3 seconds
            it.ambWith(
                Single.timer(3, TimeUnit.SECONDS).map {
                    // If this timer branch wins, concatWith resubscribes to the replayed stream
                    // above, so later messages still arrive without a second topic subscription.
                    GlobalConfigAction.valueOf(defaultGlobalAction.globalAction!!)
                        .also { LOG.fine { "default globalAction: $it" } }
                }.toObservable().concatWith(it)
            )
        }
        .distinctUntilChanged()
        .replay(1)
        .autoConnect()


}

fun Observable<GlobalConfigAction>.withCleaning(filesObservable: Observable<DeviceManagerConfigurationFiles>): Observable<GlobalConfigAction> {
    return this.with(filesObservable)
        .flatMapSingle { (action, files) ->
            if (action.has(GlobalConfigCommand.CLEAR_CONFIGURATIONS)) {
                // A cleaning failure is only logged: the action is emitted either way, and clean()
                // runs on the io scheduler.
                Single.fromCallable {
                    try {
                        LOG.fine { "Cleaning configuration in $files" }
                        files.clean()
                    } catch (e: Exception) {
                        LOG.severe(e) { "Error while cleaning files $files" }
                    }
                    action
                }.subscribeOn(Schedulers.io())
            } else {
                Single.just(action)
            }
        }
}
