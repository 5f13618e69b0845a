package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

/**
 * Stand-in for the school's back-end HTTP services, which can't be had here: the logs service
 * (`POST device.{deviceId}` keeps the facts a device sends; `GET device.{deviceId}` gives back the
 * last ones) and the devices service (`GET devices/me`: whether the device, named by its
 * `X-Device-Id` header, is among the enrolled ones), and the file server that configuration and
 * payload files are fetched from (`GET files/{name}`). It listens on localhost and answers only
 * from what it was given.
 */
class BackEnd(port: Int = 0) : AutoCloseable {
    private val logs = ConcurrentHashMap<String, String>()
    private val enrolled = ConcurrentHashMap.newKeySet<String>()
    private val files = ConcurrentHashMap<String, ByteArray>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/") { exchange -> exchange.use { answer(it) } }
        start()
    }

    /** The base URL the services configuration names for these services. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    /** The school enrols the device [deviceId]. */
    fun enrol(deviceId: String) = enrolled.add(deviceId)

    /** Serves [content] as `files/[name]`; gives its URL. */
    fun serve(name: String, content: ByteArray): String {
        files[name] = content
        return "${url}files/$name"
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/")
        when {
            path.startsWith("device.") && exchange.requestMethod == "POST" -> {
                logs[path.removePrefix("device.")] = exchange.requestBody.reader().readText()
                send(exchange, 204, null)
            }
            path.startsWith("device.") && exchange.requestMethod == "GET" -> send(exchange, logs[path.removePrefix("device.")])
            path == "devices/me" -> send(exchange, """{"ok": ${exchange.requestHeaders.getFirst("X-Device-Id") in enrolled}}""")
            path.startsWith("files/") -> files[path.removePrefix("files/")]?.let { send(exchange, 200, it) } ?: send(exchange, 404, null)
            else -> send(exchange, 404, null)
        }
    }

    private fun send(exchange: HttpExchange, body: String?) = if (body == null) send(exchange, 404, null) else send(exchange, 200, body)

    private fun send(exchange: HttpExchange, code: Int, body: String?) = send(exchange, code, body?.toByteArray() ?: ByteArray(0))

    private fun send(exchange: HttpExchange, code: Int, bytes: ByteArray) {
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
