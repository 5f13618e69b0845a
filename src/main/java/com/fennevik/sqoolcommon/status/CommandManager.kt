/*
 * Listens on the MQTT "commands" topic, turns each JSON payload into a Command, runs it through
 * the handler map and publishes each result under "commands/response/" plus the command's channel.
 * One nullable Disposable holds the subscription: start creates it and stop disposes it, and start
 * does nothing while it is live unless forced. Payloads that are null or fail to parse become
 * Command.NOP and are dropped. Handler or publish errors are logged and end the pass with an error
 * triple, and every completion resubscribes after five seconds.
 */
package com.fennevik.sqoolcommon.status

import com.google.gson.reflect.TypeToken
import com.fennevik.common.exception.ExceptionLogger
import com.fennevik.common.log.Log
import com.fennevik.sqoolcommon.mqtt.MQTTManager
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger

/**
 * handlers maps String keys to CommandHandler instances and is passed whole to execute for each
 * command; mqttManager supplies the client, the Gson instance and publishing.
 */
class CommandManager constructor(private val handlers: Map<String, CommandHandler>,
                                 val mqttManager: MQTTManager,
                                 private val exceptionLogger: ExceptionLogger) {

    companion object {
        val LOG: Logger = Logger.getLogger(CommandManager::class.java.name)
    }

    /**
     * Holds the current commands subscription; null before start and after stop.
     */
    private var disposable: Disposable? = null

    /**
     * True only while a subscription exists and reports not disposed.
     */
    private val isConnected: Boolean
        get() = disposable != null && !disposable!!.isDisposed

    fun stop() {
        if (isConnected) {
            disposable!!.dispose()
            disposable = null
        }
    }

    fun start(force: Boolean = false) {

        if (LOG.isLoggable(Level.FINE)) {
            val logData = Log.getLogData(3)
            LOG.logp(Level.FINE, logData.className, logData.toString(), "start(): Starting command manager with force: $force", null as Throwable?)
        }
        // Without force, a live subscription is kept; force = true tears it down and subscribes
        // again.
        if (isConnected && !force){
            if (LOG.isLoggable(Level.FINE)) {
                val logData = Log.getLogData(3)
                LOG.logp(Level.FINE, logData.className, logData.toString(), "start(): Already connected", null as Throwable?)
            }
            return
        }

        // Disposing first keeps two subscriptions from handling the same commands twice.
        stop() // Stop first if already running

        disposable = mqttManager.client.subscribe("commands")
                .map { payload ->
                    try {
                        val mqttLog = MQTTManager.LOG
                        if (mqttLog.isLoggable(Level.FINE)) {
                            val logData = Log.getLogData(3)
                            mqttLog.logp(Level.FINE, logData.className, logData.toString(), "topicObservable(): Parsing payload :  " + payload.text + "...", null as Throwable?)
                        }
                        // Gson yields null for an empty payload, so the elvis operator maps that
                        // case to Command.NOP as well.
                        mqttManager.gson.fromJson<Command>(payload.text, object : TypeToken<Command>() {}.type)
                                ?: Command.NOP
                    } catch (ex: Exception) {
                        val mqttLog = MQTTManager.LOG
                        if (mqttLog.isLoggable(Level.WARNING)) {
                            val logData = Log.getLogData(3)
                            mqttLog.logp(Level.WARNING, logData.className, logData.toString(), "topicObservable(): Error while parsing object on topic " + "commands" + " with payload " + payload.text, ex)
                        }
                        // Parse failures are swallowed here so one bad message does not end the
                        // stream; NOP values are filtered out below.
                        Command.NOP
                    }
                }
                .toObservable()
                .doOnNext { command ->
                    if (LOG.isLoggable(Level.FINE)) {
                        val logData = Log.getLogData(3)
                        LOG.logp(Level.FINE, logData.className, logData.toString(), "MQTT: Received command $command", null as Throwable?)
                    }
                }
                .filter { mqttCommand -> !mqttCommand.isNOP() }
                .flatMapSingle { command ->

                    if (LOG.isLoggable(Level.FINE)) {
                        val logData = Log.getLogData(3)
                        LOG.logp(Level.FINE, logData.className, logData.toString(), "MQTTCommand: Received command $command", null as Throwable?)
                    }

                    handlers.execute(command).flatMapSingle { commandResult ->
                        if (LOG.isLoggable(Level.FINE)) {
                            val logData = Log.getLogData(3)
                            LOG.logp(Level.FINE, logData.className, logData.toString(), "MQTTCommand: Sending response for command " + commandResult.first + " " + commandResult.second, null as Throwable?)
                        }
                        // Each result pair is published to a topic built from the command's
                        // channel, so channel "a" gives "commands/response/a", and the publish
                        // outcome becomes the triple's third element.
                        mqttManager.publishObject("commands/response/" + commandResult.first.channel, commandResult.second).map { Triple(commandResult.first, commandResult.second, it) }
                    }

                }
                .onErrorReturn { error ->
                    if (LOG.isLoggable(Level.WARNING)) {
                        val logData = Log.getLogData(3)
                        LOG.logp(Level.WARNING, logData.className, logData.toString(), "Error while processing command: " + error.javaClass.name + "\n " + error.message, error)
                    }
                    exceptionLogger.logException(error)
                    // onErrorReturn emits this triple and then completes, which hands control to
                    // repeatWhen.
                    Triple(Command.NOP, "Error while processing command: " + error.javaClass.name + "\n " + error.message, false)
                }
                .repeatWhen { finished ->
                    finished.flatMap<Any> {
                        exceptionLogger.logException(RuntimeException("Configurations observable finished !"))
                        // Each completion waits five seconds before resubscribing to the commands
                        // topic.
                        Observable.timer(5, TimeUnit.SECONDS)
                    }
                }.subscribe()

    }

}
