/*
 * Wraps an RxMqttClient whose configuration stream is first transformed with the socket factory,
 * credentials and cypher key, and gives the app publish and subscribe helpers on top of it.
 * Objects are serialized with the shared Gson instance when published. On subscription they are
 * parsed back into typed values, and a caller-supplied default replaces any payload that fails to
 * parse. It also answers the "mqtt" command by handling ping, reconnect and info requests.
 */
package com.fennevik.sqoolcommon.mqtt

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.fennevik.common.context.ExecutionContext
import com.fennevik.common.context.RuntimeContext
import com.fennevik.common.exception.ExceptionLogger
import com.fennevik.common.log.Log
import com.fennevik.sqoolcommon.configuration.MQTTConfiguration
import com.fennevik.sqoolcommon.status.Command
import com.fennevik.sqoolcommon.status.CommandHandler
import com.fennevik.sqoolcommon.tracking.ProcessEvent
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.Single
import java.util.Locale
import java.util.logging.Level
import java.util.logging.Logger
import javax.net.SocketFactory

class MQTTManager(
    configurationObservable: Observable<MQTTConfiguration>,
    executionContext: ExecutionContext,
    runtimeContext: RuntimeContext,
    processEventObserver: Observer<ProcessEvent<*>>,
    socketFactory : SocketFactory,
    exceptionLogger: ExceptionLogger,
    val gson : Gson,
    mqttUsername: String,
    mqttPassword: String,
    cypherKey: String
) : CommandHandler {

    override val command: String = "mqtt"

    /**
     * Built once per manager; every publish, subscribe and command in this class goes through this
     * single client.
     */
    val client: RxMqttClient = RxMqttClient(
        configurationObservable
            .compose(configuration(executionContext, runtimeContext, socketFactory, mqttUsername, mqttPassword, cypherKey)),
        connectedFlowable = runtimeContext.connectedFlowable,
        exceptionLogger = exceptionLogger,
        processEventObserver = processEventObserver
    )

    /**
     * Returns nothing, so callers cannot observe whether the publish succeeded; use publishObject
     * when the outcome matters.
     */
    fun publishMessage(topic: String, message: String, qos: Int = 0, retain: Boolean = false, device: Boolean = false) {
        client.publish(topic, message, qos, retain, device)
    }

    /**
     * Emits true once the client's publish completes; if Gson returns null, the Single fails with
     * a RuntimeException naming the topic and device flag.
     */
    fun publishObject(topic: String, item: Any, qos: Int = 0, retain: Boolean = false, device: Boolean = false, ) : Single<Boolean> =
        gson.toJson(item)?.let {
            client.publish(topic, it, qos, retain, device).toSingleDefault(true)
        } ?: Single.error(RuntimeException("Serialization Error while publishing object on $topic, device=$device"))

    fun subscribeOn(topic: String): Observable<MQTTPayload> = client.subscribe(topic).toObservable()


    /**
     * T is reified so the anonymous TypeToken keeps full generic types, e.g. List<String> rather
     * than a raw List.
     */
    inline fun <reified T> topicObservable(topicName: String, defaultValue: T, device: Boolean = false) : Observable<T> {
        val type = object : TypeToken<T>() {}
        return client.subscribe(topicName, device = device).map { payload ->
            try {
                // The level check skips building log data and the payload string when FINE logging
                // is off.
                if (LOG.isLoggable(Level.FINE)) {
                    val logData = Log.getLogData(3)
                    LOG.logp(Level.FINE, logData.className, logData.toString(), "topicObservable(): Parsing payload :  ${payload.text}...", null as Throwable?)
                }
                // Gson returns null for an empty payload, which then maps to defaultValue.
                gson.fromJson<T>(payload.text, type.type) ?: defaultValue
            } catch (e : Exception) {
                if (LOG.isLoggable(Level.WARNING)) {
                    val logData = Log.getLogData(3)
                    LOG.logp(Level.WARNING, logData.className, logData.toString(), "topicObservable(): Error while parsing object on topic $topicName with payload ${payload.text}", e)
                }
                defaultValue
            }
        }.toObservable()

    }

    override fun handleCommand(command: Command): Maybe<*> {
        // Locale.ROOT makes matching case-insensitive regardless of device locale; unknown
        // commands still succeed with an explanatory message rather than an error.
        return when(command.command.lowercase(Locale.ROOT)) {
            "ping" -> Maybe.just("pong")
            "reconnect" -> client.reconnect()
            "info" -> client.getInformation()
            else -> Maybe.just("Unknown command ${command.command}")
        }
    }


    companion object {
        const val GLOBAL_CONFIG = "android/configuration"
        const val CONFIGURATION = "configuration"
        const val COMMANDS = "commands"
        const val SCRIPTS = "scripts"
        const val RESPONSE = "commands/response"
        val LOG : Logger = Logger.getLogger(MQTTManager::class.java.name)
    }
}

/**
 * Completes on the first true emission, and also completes if the source ends without ever
 * emitting true.
 */
fun Observable<Boolean>.onTrue(): Completable = filter { b -> b }.firstElement().ignoreElement()
