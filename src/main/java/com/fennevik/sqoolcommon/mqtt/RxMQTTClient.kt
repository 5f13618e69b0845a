/*
 * Wraps the Paho MQTT v5 async client in RxJava 2 streams. Each MQTTConfiguration becomes a set of
 * connection options. RxMqttClient turns a stream of those options into a replayed stream of
 * connected clients. Each new option set or reconnect request builds a fresh client, disconnects
 * and closes the previous one, and connects the new one with growing retry delays and a callback
 * that fails the stream when the link drops. Topic subscriptions and publishes always run against
 * the current client, so topic streams are rebuilt for every new client. Connection state is
 * published as a retained byte on a per-device topic that is also the last will.
 */
package com.fennevik.sqoolcommon.mqtt

import com.fennevik.common.context.ExecutionContext
import com.fennevik.common.context.RuntimeContext
import com.fennevik.common.exception.ExceptionLogger
import com.fennevik.common.log.Log
import com.fennevik.common.utils.exponentialBackoff
import com.fennevik.sqoolcommon.configuration.MQTTConfiguration
import com.fennevik.sqoolcommon.tracking.ProcessEvent
import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.Observer
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.logging.Level
import java.util.logging.Logger
import javax.net.SocketFactory
import org.eclipse.paho.mqttv5.client.IMqttAsyncClient
import org.eclipse.paho.mqttv5.client.IMqttMessageListener
import org.eclipse.paho.mqttv5.client.IMqttToken
import org.eclipse.paho.mqttv5.client.MqttActionListener
import org.eclipse.paho.mqttv5.client.MqttAsyncClient
import org.eclipse.paho.mqttv5.client.MqttCallback
import org.eclipse.paho.mqttv5.client.MqttConnectionOptions
import org.eclipse.paho.mqttv5.client.MqttDisconnectResponse
import org.eclipse.paho.mqttv5.client.TimerPingSender
import org.eclipse.paho.mqttv5.client.persist.MemoryPersistence
import org.eclipse.paho.mqttv5.common.MqttException
import org.eclipse.paho.mqttv5.common.MqttMessage
import org.eclipse.paho.mqttv5.common.MqttSubscription
import org.eclipse.paho.mqttv5.common.packet.MqttProperties

/**
 * Shared by every extension and by RxMqttClient; each log call checks isLoggable first, so the
 * caller lookup is only paid when the level is enabled.
 */
private val LOG = Logger.getLogger("RxMQTTClient")

/**
 * Payload published, retained and at QoS 1, on the last will topic after each successful connect;
 * DISCONNECTED is the will payload the broker publishes on an unclean loss.
 */
private val CONNECTED = byteArrayOf(0x01)
private val DISCONNECTED = byteArrayOf(0x00)

fun configuration(
    executionContext: ExecutionContext,
    runtimeContext: RuntimeContext,
    socketFactory: SocketFactory,
    mqttUsername: String,
    mqttPassword: String,
    cypherKey: String
): ObservableTransformer<MQTTConfiguration, MQTTConnectionOptions> = ObservableTransformer {
    // Each configuration emitted upstream yields one options object; the device id serves as the
    // client id and also ends the will topic, e.g. topic "school/" and device "d1" give
    // "school/connected/d1".
    it.map { conf: MQTTConfiguration ->
        MQTTConnectionOptions(
            conf.endPoint,
            executionContext.deviceId,
            conf.topic,
            MqttConnectionOptions().apply {
                // Automatic reconnect lets Paho restore the link on its own; connectComplete then
                // re-publishes the connected flag after a delay.
                isAutomaticReconnect = true
                isCleanStart = true
                userName = mqttUsername
                // The stored password is deciphered with the cypher key on every mapped
                // configuration and sent as UTF-8 bytes.
                password =
                    runtimeContext.decypher(mqttPassword, cypherKey).toByteArray(Charsets.UTF_8)
                keepAliveInterval = conf.keepAlive
                this.socketFactory = socketFactory
                // Twice the keep-alive, in seconds as the client reads it: a keep-alive of 30 gives 60.
                connectionTimeout =
                    conf.keepAlive * 2
                // The will uses the same topic that connect() and connectComplete write CONNECTED
                // to, so subscribers see 1 while the link is up and 0 after a loss.
                setWill(
                    conf.topic + "connected/" + executionContext.deviceId,
                    MqttMessage(DISCONNECTED)
                )
            }
        )
    }
}

/**
 * distinctUntilChanged collapses repeated statuses, so true, true, false emits only true, false.
 */
val RuntimeContext.connectedObservable: Observable<Boolean>
    get() = this.connectionObservable.map { it.isConnected }
        .distinctUntilChanged()

/**
 * LATEST keeps only the newest status when a subscriber lags, which is enough for a boolean state.
 */
val RuntimeContext.connectedFlowable: Flowable<Boolean>
    get() = connectedObservable.toFlowable(BackpressureStrategy.LATEST)

/**
 * Completes when Paho reports the publish as done and fails with Paho's exception otherwise;
 * nothing happens until the Completable is subscribed.
 */
internal fun IMqttAsyncClient.publishCompletable(
    topic: String, message: MqttMessage
): Completable =
    Completable.create {
        this.publish(
            topic, message, null, actionCompleteListener(it)
        )
    }

private fun actionCompleteListener(emitter: CompletableEmitter): MqttActionListener =
    object : MqttActionListener {
        override fun onSuccess(asyncActionToken: IMqttToken) {
            // tryOnError on failure does not throw when the subscriber has already disposed, so a
            // late Paho failure is dropped quietly.
            emitter.onComplete()
        }

        override fun onFailure(asyncActionToken: IMqttToken, exception: Throwable) {
            emitter.tryOnError(exception)
        }
    }

/**
 * Raw-bytes variant with QoS 0 and no retain by default; it shares the same listener, so success
 * and failure map the same way.
 */
internal fun IMqttAsyncClient.publishCompletable(
    topic: String, message: ByteArray, qos: Int = 0, retain: Boolean = false
): Completable =
    Completable.create {
        this.publish(
            topic, message, qos, retain, null, actionCompleteListener(it)
        )
    }

/**
 * A cold stream: each subscriber issues its own subscribe on this client and gets every message
 * delivered to its listener; BUFFER keeps all messages until the subscriber requests them.
 */
internal fun IMqttAsyncClient.topicFlowable(topic: String, qos: Int): Flowable<MQTTPayload> =
    Flowable.create({ emitter: FlowableEmitter<MQTTPayload> ->

        emitter.setCancellable {
            try {
                if (this.isConnected()) {
                    if (LOG.isLoggable(Level.FINE)) {
                        val logData = Log.getLogData(3)
                        LOG.logp(
                            Level.FINE,
                            logData.className,
                            logData.toString(),
                            "RxClient Un-subscribing: $topic",
                            null as Throwable?
                        )
                    }
                    this.unsubscribe(topic)
                } else {
                    if (LOG.isLoggable(Level.FINE)) {
                        val logData = Log.getLogData(3)
                        LOG.logp(
                            Level.FINE,
                            logData.className,
                            logData.toString(),
                            "RxClient not connected. Skipping unsubscribing: $topic",
                            null as Throwable?
                        )
                    }
                }
            } catch (e: Exception) {
                // Unsubscribe failures are only logged, so cancelling the stream never throws into
                // the caller.
                if (LOG.isLoggable(Level.SEVERE)) {
                    val logData = Log.getLogData(3)
                    LOG.logp(Level.SEVERE, logData.className, logData.toString(), "Error while un-subscribing...", e)
                }
            }
        }

        if (LOG.isLoggable(Level.FINE)) {
            val logData = Log.getLogData(3)
            LOG.logp(Level.FINE, logData.className, logData.toString(), "RxClient Subscribe: $topic", null as Throwable?)
        }
        val mqttProperties = MqttProperties()
        // Every subscription made here carries subscription identifier 0.
        mqttProperties.subscriptionIdentifiers = listOf(0)
        this.subscribe(
            MqttSubscription(topic, qos), null, null, messageListener(emitter), mqttProperties
        )
    }, BackpressureStrategy.BUFFER)

/**
 * Wraps each arriving topic and message into an MQTTPayload on the emitter; the stream never
 * completes by itself.
 */
private fun messageListener(emitter: FlowableEmitter<MQTTPayload>): IMqttMessageListener =
    IMqttMessageListener { s: String, mqttMessage: MqttMessage ->
        emitter.onNext(
            MQTTPayload(s, mqttMessage)
        )
    }

/**
 * delaySubscription holds back the subscribe for the given delay, and the callable then runs on
 * the scheduler; disposing the returned Disposable before then cancels the call.
 */
fun delayCallable(
    delay: Long,
    unit: TimeUnit,
    scheduler: Scheduler,
    callable: () -> Unit
): Disposable = Completable.fromCallable(callable)
    .subscribeOn(scheduler)
    .delaySubscription(delay, unit)
    .subscribe()

/**
 * Emits the given client once, then stays open with no further items; it ends only with an error,
 * when Paho reports a disconnect or an MQTT error. That error is what drives the outer retry in
 * RxMqttClient.
 */
fun emitErrorOnConnectionLost(
    clientWithOptions: ClientWithOptions,
    processEventObserver: Observer<ProcessEvent<*>>?,
    reconnectScheduler: Scheduler
): Flowable<ClientWithOptions> =
    Flowable.create({ emitter ->
        val (client, options) = clientWithOptions

        if (LOG.isLoggable(Level.FINE)) {
            val logData = Log.getLogData(3)
            LOG.logp(
                Level.FINE,
                logData.className,
                logData.toString(),
                "RxClient set OnConnectionLost Callback...",
                null as Throwable?
            )
        }
        // setCallback replaces any callback set on this client before, so only the newest stream
        // is notified.
        client.setCallback(object : MqttCallback {
            override fun disconnected(mqttDisconnectResponse: MqttDisconnectResponse) {
                if (LOG.isLoggable(Level.WARNING)) {
                    val logData = Log.getLogData(3)
                    LOG.logp(
                        Level.WARNING, logData.className, logData.toString(),
                        "RxClient Connection Lost : ${mqttDisconnectResponse.reasonString}",
                        mqttDisconnectResponse.exception
                    )
                }
                // Fails the stream first, so the outer chain can rebuild the connection, then
                // reports the server as down to the process observer when one is given.
                emitter.tryOnError(mqttDisconnectResponse.exception)
                processEventObserver?.onNext(MqttServerStatusEvent(false))
            }

            override fun mqttErrorOccurred(exception: MqttException?) {
                if (LOG.isLoggable(Level.SEVERE)) {
                    val logData = Log.getLogData(3)
                    LOG.logp(
                        Level.SEVERE,
                        logData.className,
                        logData.toString(),
                        "RxClient mqttErrorOccurred",
                        exception
                    )
                }
                if (exception != null) {
                    emitter.tryOnError(exception)
                } else {
                    // A null exception still fails the stream, with a generic error in its place.
                    emitter.tryOnError(RuntimeException("Unknown MQTT Error"))
                }
            }

            // Only logs; topic messages reach subscribers through the per-subscription listeners
            // set in topicFlowable.
            override fun messageArrived(topic: String, message: MqttMessage) {

                if (LOG.isLoggable(Level.FINE)) {
                    val logData = Log.getLogData(3)
                    LOG.logp(
                        Level.FINE, logData.className, logData.toString(),
                        "RxClient Message arrived on topic $topic",
                        null as Throwable?
                    )
                }

                if (LOG.isLoggable(Level.FINE)) {
                    val logData = Log.getLogData(3)
                    LOG.logp(Level.FINE, logData.className, logData.toString(), "RxClient Message $message", null as Throwable?)
                }
            }

            override fun deliveryComplete(token: IMqttToken?) {
                if (LOG.isLoggable(Level.FINE)) {
                    val logData = Log.getLogData(3)
                    LOG.logp(
                        Level.FINE, logData.className, logData.toString(),
                        "RxClient deliveryComplete(): ${token!!.topics.joinToString(",")}",
                        null as Throwable?
                    )
                }
            }

            override fun connectComplete(reconnect: Boolean, serverURI: String?) {
                if (LOG.isLoggable(Level.FINE)) {
                    val logData = Log.getLogData(3)
                    LOG.logp(
                        Level.FINE,
                        logData.className,
                        logData.toString(),
                        "RxClient connectComplete(): Connected (reconnected=$reconnect) on $serverURI.",
                        null as Throwable?
                    )
                }
                // First connects are announced by connect(); only Paho's own reconnects pass
                // through here.
                if (reconnect) {
                    // Re-announce the connected state on the last will topic once the reconnect has settled
                    delayCallable(15, TimeUnit.SECONDS, reconnectScheduler) {
                        if (client.isConnected) {
                            client.publish(options.lastWillTopic, CONNECTED, 1, true)
                        }
                    }
                }
            }

            override fun authPacketArrived(reasonCode: Int, properties: MqttProperties?) {
                if (LOG.isLoggable(Level.FINE)) {
                    val logData = Log.getLogData(3)
                    LOG.logp(
                        Level.FINE,
                        logData.className,
                        logData.toString(),
                        "RxClient authPacketArrived(): $reasonCode",
                        null as Throwable?
                    )
                }
            }

        })

        emitter.onNext(clientWithOptions)
    }, BackpressureStrategy.DROP)

/**
 * Retries a failed connect after the next delay in the list, with the delays read in the given
 * unit. MqttExceptions with reason code 32111 complete the retry signal, which completes the
 * stream instead of retrying. Other MqttExceptions wait on a timer and then resubscribe. Any other
 * throwable is passed on as an error.
 */
fun <T> Flowable<T>.retryOnFailToConnect(
    scheduler: Scheduler,
    unit: TimeUnit,
    vararg delays: Long
): Flowable<T> =
    retryWhen {
        // Created once per subscription to the retried stream, so each subscriber counts its own
        // attempts and the count is not reset by a retry.
        val counter = AtomicInteger(0)
        it.flatMap { throwable: Throwable ->
            if (throwable is MqttException) {
                // Reason code 32111 stops the retries
                if (throwable.reasonCode.toShort() == 32111.toShort()) {
                    if (LOG.isLoggable(Level.FINE)) {
                        val logData = Log.getLogData(3)
                        LOG.logp(
                            Level.FINE,
                            logData.className,
                            logData.toString(),
                            "Connect Error cancel: $throwable",
                            null as Throwable?
                        )
                    }
                    Flowable.empty()
                } else {
                    if (LOG.isLoggable(Level.FINE)) {
                        val logData = Log.getLogData(3)
                        LOG.logp(
                            Level.FINE,
                            logData.className,
                            logData.toString(),
                            "Connect Error retry: $throwable",
                            null as Throwable?
                        )
                    }
                    // Keep using the last delay once all delays have been used
                    if (counter.get() == delays.size) counter.set(delays.size - 1)
                    if (LOG.isLoggable(Level.FINE)) {
                        val logData = Log.getLogData(3)
                        LOG.logp(
                            Level.FINE,
                            logData.className,
                            logData.toString(),
                            "delay retry by ${delays[counter.get()]} ${unit.name}",
                            null as Throwable?
                        )
                    }
                    // With delays 2000, 3000 and 4500, attempts wait 2000, 3000, 4500, 4500 and so
                    // on, because the counter is pinned at the last index before each read.
                    Flowable.timer((delays[counter.getAndIncrement()]), unit, scheduler)
                }
            } else {
                // Errors that are not MqttExceptions, such as the wrapped RuntimeException from
                // connect(), skip the timer and reach the caller at once.
                Flowable.error(throwable)
            }
        }
    }

// Logs with the caller's class and method as resolved by Log.getLogData
private inline fun Logger.logWithCaller(level: Level, throwable: Throwable? = null, message: () -> String) {
    if (isLoggable(level)) {
        val logData = Log.getLogData(3)
        logp(level, logData.className, logData.toString(), message(), throwable)
    }
}

/**
 * Builds one client per distinct options value and per reconnect request, and shares the current
 * connected client with all callers through a replay of one. Connecting waits for
 * connectedFlowable to report true and is cancelled again when it reports false.
 */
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
            TimerPingSender(ScheduledThreadPoolExecutor(1, ThreadFactory { Thread(it, "MQtt Ping Sender thread") })),
            ScheduledThreadPoolExecutor(4, ThreadFactory { Thread(it, "MQTT Client thread") }),
        )
    }
) {

    // Starts with true so combineLatest can emit as soon as the first options arrive; each later
    // true from reconnect() re-emits the current options and so builds a new client.
    private val reconnectSubject = BehaviorProcessor.createDefault(true)!!

    // The boolean is ignored, so a reconnect reuses the latest options; distinctUntilChanged only
    // stops equal option values, not reconnect requests.
    private val clientWithOptionsFlowable =
        Flowable.combineLatest(
            options.toFlowable(BackpressureStrategy.LATEST).distinctUntilChanged(),
            reconnectSubject, BiFunction<MQTTConnectionOptions, Boolean, MQTTConnectionOptions> { options, connected -> options }
        )
            .map { ClientWithOptions(mqttClientFactory(it), it) }
            .doOnNext {
                // Reports the endpoint of each newly built client, before it is connected.
                processEventObserver?.onNext(MqttServerEvent(it.options.endPoint))
            }

    // scan passes the first client through as is. For each later client, it blocks until
    // connectedFlowable reports true, or until it completes without one, and then closes the
    // previous client. A failed close is only logged, and the new client is still emitted.
    private val clientWithOptions = clientWithOptionsFlowable.scan { previousClient, newClient ->
        try {
            connectedFlowable.filter { it }.first(true)
                .flatMap { close(previousClient.client) }
                .blockingGet()
        } catch (e: Exception) {
            LOG.logWithCaller(Level.SEVERE, e) { "RxClient Error while closing old client" }
        }
        newClient
    }
        .switchMap { newClient ->
            (connectedFlowable.switchMap {
                if (it) {
                    // Each true starts a fresh connect, and a false switches to empty, which
                    // cancels a connect still pending.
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

    // switchMap drops the old topic stream and subscribes again on each new client, so a caller
    // keeps one stream across reconnects.
    fun subscribe(topic: String, qos: Int = 0, device: Boolean = false): Flowable<MQTTPayload> {
        return clientWithOptions.switchMap { it.topicFlowable(topic, qos, device) }
    }

    fun publish(topic: String, message: MqttMessage, device: Boolean = false): Completable {
        // take(1) publishes through the current client, or waits for the first one when none is
        // connected yet.
        return clientWithOptions.take(1).flatMapCompletable { it.publishCompletable(topic, message, device) }
    }

    fun publish(topic: String, message: ByteArray, qos: Int = 0, retain: Boolean = false, device: Boolean = false): Completable {
        return clientWithOptions.take(1).flatMapCompletable { it.publishCompletable(topic, message, qos, retain, device) }
    }

    fun publish(topic: String, message: String, qos: Int = 0, retain: Boolean = false, device: Boolean = false): Completable =
        publish(topic, message.toByteArray(), qos, retain, device)

    // Empty when the client stream completes before emitting any client.
    fun getInformation(): Maybe<Map<String, Any?>> = clientWithOptions.firstElement().map(ClientWithOptions::getInformation)

    // Closes the MQTTClient Object
    internal fun close(client: IMqttAsyncClient): Single<IMqttAsyncClient> {
        // Disconnects first and only closes after the disconnect callback. The Single succeeds
        // with the same client after a close or for the two reason codes handled here, and fails
        // otherwise.
        return Single.create { emitter ->
            val disconnectCallback = object : MqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken) {
                    try {
                        LOG.logWithCaller(Level.FINE) { "RxClient Closing: $client" }
                        client.close()
                        LOG.logWithCaller(Level.FINE) { "RxClient Closing OK" }
                        emitter.onSuccess(client)
                    } catch (e: Exception) {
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
            // When disconnect throws synchronously, the client is closed directly so that it does
            // not stay half open.
            try {
                LOG.logWithCaller(Level.FINE) { "RxClient Disconnecting: $client" }
                client.disconnect(null, disconnectCallback)
            } catch (e: Exception) {
                LOG.logWithCaller(Level.SEVERE, e) { "RxClient Error while disconnecting" }
                // Trying to close
                try {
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
            // An already connected client just re-announces its state and succeeds, without a new
            // connect.
            if (client.isConnected) {
                LOG.logWithCaller(Level.FINE) { "RxClient connected. Telling I'm connected on ${options2.lastWillTopic}..." }
                // This publish is not awaited; the Single succeeds whether or not it reaches the
                // broker.
                client.publish(options2.lastWillTopic, CONNECTED, 1, true)
                processEventObserver?.onNext(MqttServerStatusEvent(true))
                emitter.onSuccess(options)
            } else {
                // Clears tracked subscriptions before a fresh connect, because clean start drops
                // them on the broker side.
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
                        // MqttExceptions pass through unwrapped so that retryOnFailToConnect can
                        // read their reason code; anything else is wrapped and is therefore not
                        // retried there.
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
        // The Maybe is returned at once with its message, and the new client is requested 3
        // seconds later by pushing true into reconnectSubject.
        delayCallable(3L, TimeUnit.SECONDS, retryScheduler) {
            LOG.logWithCaller(Level.FINE) { "RxClient#Reconnecting..." }
            reconnectSubject.onNext(true)
        }
        Maybe.just("Reconnecting in 3 seconds. Goodbye !")
    }
}
