package com.fennevik.sqoolcommon.mqtt

import com.fennevik.common.exception.ExceptionLogger
import com.fennevik.common.log.Log
import com.fennevik.common.utils.exponentialBackoff
import com.fennevik.sqoolcommon.tracking.ProcessEvent
import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import org.eclipse.paho.mqttv5.client.IMqttAsyncClient
import org.eclipse.paho.mqttv5.client.IMqttToken
import org.eclipse.paho.mqttv5.client.MqttActionListener
import org.eclipse.paho.mqttv5.client.MqttAsyncClient
import org.eclipse.paho.mqttv5.client.TimerPingSender
import org.eclipse.paho.mqttv5.client.persist.MemoryPersistence
import org.eclipse.paho.mqttv5.common.MqttException
import org.eclipse.paho.mqttv5.common.MqttMessage

// Logs with the caller's class and method as resolved by Log.getLogData
private inline fun Logger.logWithCaller(level: Level, throwable: Throwable? = null, message: () -> String) {
    // The message lambda is only evaluated when the level is enabled.
    if (isLoggable(level)) {
        // Because this function is inline, it adds no frame of its own to the depth given to
        // getLogData.
        val logData = Log.getLogData(3)
        logp(level, logData.className, logData.toString(), message(), throwable)
    }
}

class RxMqttClient(
    val options: Observable<MQTTConnectionOptions>,
    connectedFlowable: Flowable<Boolean>,
    exceptionLogger: ExceptionLogger,
    internal val processEventObserver: Observer<ProcessEvent<*>>? = null,
    internal val retryScheduler: Scheduler = Schedulers.computation(),
    connectScheduler: Scheduler = Schedulers.newThread(),
    mqttClientFactory: (MQTTConnectionOptions) -> IMqttAsyncClient = { options ->
        MqttAsyncClient(
            options.endPoint, options.clientId,
            MemoryPersistence(),
            TimerPingSender(ScheduledThreadPoolExecutor(1, { Thread(it, "MQtt Ping Sender thread") })),
            ScheduledThreadPoolExecutor(4, { Thread(it, "MQTT Client thread") }),
        )
    }
) {

    // Starts at true so combineLatest emits as soon as the first options arrive. Each later
    // onNext(true) re-emits the latest options, which builds a brand-new client even when the
    // options are unchanged.
    private val reconnectSubject = BehaviorProcessor.createDefault(true)!!

    // distinctUntilChanged stops identical options from creating a client. A reconnect signal
    // still creates one, because the Boolean is ignored and only its arrival matters.
    private val clientWithOptionsFlowable =
        Flowable.combineLatest(
            options.toFlowable(BackpressureStrategy.LATEST).distinctUntilChanged(),
            reconnectSubject, BiFunction<MQTTConnectionOptions, Boolean, MQTTConnectionOptions> { options, connected -> options }
        )
            .map { ClientWithOptions(mqttClientFactory(it), it) }
            .doOnNext {
                processEventObserver?.onNext(MqttServerEvent(it.options.endPoint))
            }

    // Without a seed, scan passes the first client through untouched. Every later client first
    // waits for connectedFlowable to be true, then blocks this thread while the previous client
    // closes.
    private val clientWithOptions = clientWithOptionsFlowable.scan { previousClient, newClient ->
        try {
            // If connectedFlowable completes without ever emitting true, the default true lets the
            // old client still be closed.
            connectedFlowable.filter { it }.first(true)
                .flatMap { close(previousClient.client) }
                .blockingGet()
        } catch (e: Exception) {
            // A failed close is only logged, so the new client is used anyway.
            LOG.logWithCaller(Level.SEVERE, e) { "RxClient Error while closing old client" }
        }
        newClient
    }
        .switchMap { newClient ->
            (connectedFlowable.switchMap {
                if (it) {
                    connect(newClient).toFlowable()
                } else {
                    Flowable.empty()
                }
            })
                .retryOnFailToConnect(retryScheduler, TimeUnit.MILLISECONDS, 2000L, 3000L, 4500L, 6750L, 10125L, 15187L, 22780L, 30000L)
                .flatMap { emitErrorOnConnectionLost(it, processEventObserver, retryScheduler) }
                .doOnError { exceptionLogger.logException(it) }
                .exponentialBackoff(2L, TimeUnit.SECONDS, 3, retryScheduler)
        }
        .subscribeOn(connectScheduler)
        .replay(1)
        .autoConnect()
        .doOnError { exceptionLogger.logException(it) }
        .doOnComplete { LOG.logWithCaller(Level.FINE) { "Clients flowable Completed !!!!!" } }

    fun subscribe(topic: String, qos: Int = 0, device: Boolean = false): Flowable<MQTTPayload> {
        // switchMap moves the topic subscription onto each new client and drops the old one.
        return clientWithOptions.switchMap { it.topicFlowable(topic, qos, device) }
    }

    fun publish(topic: String, message: MqttMessage, device: Boolean = false): Completable {
        // Only the current client is used, so a message is published at most once.
        return clientWithOptions.take(1).flatMapCompletable { it.publishCompletable(topic, message, device) }
    }

    fun publish(topic: String, message: ByteArray, qos: Int = 0, retain: Boolean = false, device: Boolean = false): Completable {
        return clientWithOptions.take(1).flatMapCompletable { it.publishCompletable(topic, message, qos, retain, device) }
    }

    fun publish(topic: String, message: String, qos: Int = 0, retain: Boolean = false, device: Boolean = false): Completable =
        publish(topic, message.toByteArray(), qos, retain, device)

    fun getInformation(): Maybe<Map<String, Any?>> = clientWithOptions.firstElement().map(ClientWithOptions::information)

    // Closes the MQTTClient Object
    internal fun close(client: IMqttAsyncClient): Single<IMqttAsyncClient> {
        return Single.create { emitter ->
            val disconnectCallback = object : MqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken) {
                    try {
                        LOG.logWithCaller(Level.FINE) { "RxClient Closing: $client" }
                        client.close()
                        LOG.logWithCaller(Level.FINE) { "RxClient Closing OK" }
                        emitter.onSuccess(client)
                    } catch (e: Exception) {
                        // tryOnError does not send the error to the global RxJava handler when the
                        // subscriber has already disposed.
                        emitter.tryOnError(e)
                    }
                }

                override fun onFailure(asyncActionToken: IMqttToken, exception: Throwable) {
                    if (exception is MqttException) {
                        LOG.logWithCaller(Level.WARNING, exception) { "RxClient Closing failure: $client" }
                        when (exception.reasonCode.toShort()) {

                            // If the client was Already Disconnected I have to close
                            32101.toShort() -> {
                                try {
                                    LOG.logWithCaller(Level.FINE) { "RxClient Closing: $client" }
                                    client.close()
                                    emitter.onSuccess(client)
                                } catch (e: Exception) {
                                    emitter.tryOnError(e)
                                }
                            }

                            // If the client was already closed there is nothing left to do
                            32111.toShort() -> emitter.onSuccess(client)
                            else -> emitter.tryOnError(RuntimeException("Cannot close client: $client", exception))
                        }
                    } else {
                        emitter.tryOnError(RuntimeException("Cannot close client: $client", exception))
                    }
                }
            }
            try {
                LOG.logWithCaller(Level.FINE) { "RxClient Disconnecting: $client" }
                // close() runs only after disconnect has been confirmed, or failed with a known
                // reason code.
                client.disconnect(null, disconnectCallback)
            } catch (e: Exception) {
                LOG.logWithCaller(Level.SEVERE, e) { "RxClient Error while disconnecting" }
                // Trying to close
                try {
                    // If disconnect throws synchronously, the client is still closed so its
                    // threads are released.
                    LOG.logWithCaller(Level.FINE) { "RxClient Closing after exception: $client" }
                    client.close()
                    emitter.onSuccess(client)
                } catch (e: Exception) {
                    emitter.onError(e)
                }
            }
        }
    }

    internal fun connect(options: ClientWithOptions): Single<ClientWithOptions> {
        return Single.create<ClientWithOptions> { emitter ->
            val (client, options2) = options
            // An already connected client skips connect. It still republishes the retained
            // CONNECTED status at QoS 1, which overrides any earlier last-will message on that
            // topic.
            if (client.isConnected) {
                LOG.logWithCaller(Level.FINE) { "RxClient connected. Telling I'm connected on ${options2.lastWillTopic}..." }
                client.publish(options2.lastWillTopic, CONNECTED, 1, true)
                processEventObserver?.onNext(MqttServerStatusEvent(true))
                emitter.onSuccess(options)
            } else {
                // This runs only when a real connect is about to start.
                options.clearSubscriptions()
                LOG.logWithCaller(Level.FINE) { "connecting to ${options2.endPoint} with client $client" }
                client.connect(options2.options, null, object : MqttActionListener {
                    override fun onSuccess(asyncActionToken: IMqttToken) {
                        LOG.logWithCaller(Level.FINE) { "connected" }
                        LOG.logWithCaller(Level.FINE) { "RxClient connected. Telling I'm connected on ${options2.lastWillTopic}..." }
                        client.publish(options2.lastWillTopic, CONNECTED, 1, true)
                        processEventObserver?.onNext(MqttServerStatusEvent(true))
                        emitter.onSuccess(options)
                    }

                    override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                        if (exception is MqttException) {
                            LOG.logWithCaller(Level.FINE, exception) { "connect failed." }
                            emitter.tryOnError(exception)
                        } else {
                            emitter.tryOnError(RuntimeException("Cannot connect client: $client", exception))
                        }
                    }
                })
            }
        }
    }

    // Retries to connect later
    fun reconnect(): Maybe<String> = run {
        LOG.logWithCaller(Level.FINE) { "RxClient#Reconnect Launching Timer..." }
        // The returned Maybe completes right away. The actual reconnect happens 3 seconds later on
        // retryScheduler.
        delayCallable(3L, TimeUnit.SECONDS, retryScheduler) {
            LOG.logWithCaller(Level.FINE) { "RxClient#Reconnecting..." }
            reconnectSubject.onNext(true)
        }
        Maybe.just("Reconnecting in 3 seconds. Goodbye !")
    }
}
