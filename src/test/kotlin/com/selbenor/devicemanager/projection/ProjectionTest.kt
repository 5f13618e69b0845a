package com.selbenor.devicemanager.projection

import android.graphics.BitmapFactory
import com.fennevik.common.context.ExecutionContext
import com.fennevik.testing.BrokerDevice
import com.fennevik.testing.startedAppBackEnd
import com.fennevik.testing.stopStartedApp
import com.selbenor.devicemanager.application.DeviceManagerApplication
import com.selbenor.devicemanager.injection.PROJECTION_EVENT_SUBJECT
import io.reactivex.subjects.Subject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import java.io.DataInputStream
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.math.roundToInt

/**
 * Screen projection in the started app: the projection command opens the TLS streaming server on
 * this machine and its clients get the screen at the size their request line names.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = DeviceManagerApplication::class)
@LooperMode(LooperMode.Mode.PAUSED)
class ProjectionTest {

    private val application = RuntimeEnvironment.getApplication()
    private val backEnd = startedAppBackEnd(application)
    private val device = BrokerDevice(application, prefix = "/selbenor/")
    private val koin = GlobalContext.get()
    private val projectionEvents = koin.get<Subject<ProjectionImageEventOn>>(PROJECTION_EVENT_SUBJECT).test()
    private val port = ServerSocket(0).use { it.localPort }

    @After
    fun tearDown() {
        device.ask("projection", "stop")
        device.close()
        backEnd.close()
        stopStartedApp()
    }

    /** A TLS client trusting the app's certificate, asking for [path] from the local address [from]. */
    private fun client(path: String, from: InetAddress = InetAddress.getLoopbackAddress()): DataInputStream {
        val keyStore = KeyStore.getInstance("PKCS12").apply { application.assets.open("keystore.pfx").use { load(it, CharArray(0)) } }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keyStore) }
        val socket: Socket = SSLContext.getInstance("TLSv1.2").apply { init(null, trust.trustManagers, null) }
            .socketFactory.createSocket(InetAddress.getLoopbackAddress(), port, from, 0)
        socket.soTimeout = 20_000
        socket.getOutputStream().apply { write("GET /$path HTTP/1.1\r\n\r\n".toByteArray()); flush() }
        return DataInputStream(socket.getInputStream())
    }

    private fun DataInputStream.line(): String? = generateSequence { read().takeIf { it >= 0 } }
        .takeWhile { it != '\n'.code }.map { it.toChar() }.joinToString("").takeIf { it.isNotEmpty() || available() >= 0 }?.trimEnd('\r')

    /** The next image of the stream. */
    private fun DataInputStream.image(): ByteArray {
        var length = -1
        while (true) {
            val line = line()!!
            if (line.startsWith("Content-Length:")) length = line.substringAfter(":").trim().toInt()
            else if (line.isEmpty() && length >= 0) break
        }
        return ByteArray(length).also { readFully(it) }
    }

    /** Whether the server ends this stream within ten seconds (a live one gets an image each second). */
    private fun DataInputStream.ended(): Boolean = try {
        val deadline = System.currentTimeMillis() + 10_000
        while (read() >= 0 && System.currentTimeMillis() < deadline) Unit
        System.currentTimeMillis() < deadline
    } catch (e: SocketTimeoutException) {
        false
    } catch (e: IOException) {
        true
    }

    @Test
    fun projectionStreamsTheScreenAtTheClientsSizeAndTheRetainedStatusFollowsItUntilStopped() {
        val topic = "/selbenor/classes/devices/${koin.get<ExecutionContext>().deviceId}/status"

        assertTrue(device.ask("projection", "start", """{"port": $port}""").contains(":$port/"))
        // The broker may keep this device's status from an earlier run: the one naming this port is awaited.
        device.await(topic) { it.contains(":$port/") }
        val image = client("medium").image()
        val bitmap = BitmapFactory.decodeByteArray(image, 0, image.size)
        val screen = application.resources.displayMetrics
        assertEquals((screen.widthPixels * 0.5f).roundToInt(), bitmap.width)
        assertEquals((screen.heightPixels * 0.5f).roundToInt(), bitmap.height)

        val from = device.history.size
        assertTrue(device.ask("projection", "stop").contains("\"url\":\"\""))
        assertEquals("{}", device.await(topic, from))
        assertEquals(listOf(true, false), projectionEvents.values().map { (it as ProjectionImageEventOn).value })
    }

    @Test
    fun unknownSizesAreRefusedAndAnAddressHasOneClientUntilDisconnected() {
        device.ask("projection", "start", """{"port": $port}""")
        val unknown = client("huge")
        assertEquals("HTTP/1.0 200 OK", unknown.line())
        assertTrue(generateSequence { unknown.line() }.take(20).any { it.contains("Invalid Request") })

        val first = client("small")
        first.image()
        val second = client("full")
        // A client from an address already served replaces the one before; it is counted once its
        // second image (a second after it came) is sent.
        assertTrue(first.ended())
        second.image()
        second.image()
        Thread.sleep(200)

        assertEquals("\"ok\"", device.ask("projection", "disconnect", """{"address": "${InetAddress.getLoopbackAddress().hostAddress}"}"""))
        assertTrue(second.ended())
    }

    @Test
    fun aClientBeyondTheConnectionsLimitDropsTheOldestOne() {
        device.ask("projection", "start", """{"port": $port, "limit": 1}""")
        val first = client("small")
        first.image()
        // Another address of this machine, so that the second client does not replace the first.
        val second = client("small", InetAddress.getByAddress(byteArrayOf(127, 0, 0, 2)))
        second.image()
        assertTrue(first.ended())
    }
}
