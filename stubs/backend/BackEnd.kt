package backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.SSLContext

/**
 * Stand-in for the school's back-end HTTP services, which can't be had here: the logs service
 * (`POST device.{deviceId}` keeps the facts a device sends; `GET device.{deviceId}` gives back the
 * last ones) and the devices service (`GET devices/me`: whether the device, named by its
 * `X-Device-Id` header, is among the enrolled ones), and the file server that configuration and
 * payload files are fetched from (`GET files/{name}`). It also stands in for the sign-in server,
 * an OpenID Connect realm under `auth/realms/{realm}/`: its discovery document, and under
 * `protocol/openid-connect/`: `auth` (the browser's sign-in page: the pupil's `username` and
 * `password` come as parameters, and the answer redirects with a code), `token` (password,
 * refresh and authorization-code grants) and `logout`, for the users of the [users] file (a JSON
 * object of user name to `password`, `name`, `given_name`, `family_name`, `uai`, `user_id`,
 * `organization_id`, and `setUp: false` for an account that must first sign in through the
 * browser), with the tokens it issues signed (HS256) and carrying those claims; and for the back
 * end's GraphQL endpoint (`POST graphql`), which keeps each shared-device notification sent with a
 * valid bearer token; and for the internet's connectivity check (`PUT generate_204`, answered
 * 204). It listens on localhost, over HTTPS when given [tls], and answers only from what it was
 * given.
 */
class BackEnd(port: Int = 0, users: File? = null, private val tls: SSLContext? = null) : AutoCloseable {
    private val gson = Gson()
    private val accounts: JsonObject = users?.let { gson.fromJson(it.readText(), JsonObject::class.java) } ?: JsonObject()
    private val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private val revoked = ConcurrentHashMap.newKeySet<String>()

    /** How long the access and id tokens it issues last, in seconds. */
    @Volatile
    var tokenLifetime = 300L

    /** How long the refresh tokens it issues last, in seconds (it does not check it: the app does). */
    @Volatile
    var refreshLifetime = 1800L

    /** The shared-device notifications received (their GraphQL requests). */
    val notifications = mutableListOf<String>()

    private val logs = ConcurrentHashMap<String, String>()
    private val enrolled = ConcurrentHashMap.newKeySet<String>()
    private val files = ConcurrentHashMap<String, ByteArray>()
    /** The codes the sign-in page gave: user name, client and nonce of each. */
    private val codes = ConcurrentHashMap<String, Triple<String, String?, String?>>()
    private val address = InetSocketAddress(InetAddress.getLoopbackAddress(), port)
    private val server = (tls?.let { HttpsServer.create(address, 0).apply { httpsConfigurator = HttpsConfigurator(it) } }
        ?: HttpServer.create(address, 0)).apply {
        createContext("/") { exchange -> exchange.use { answer(it) } }
        start()
    }

    /** The base URL the services configuration names for these services. */
    val url: String get() = "${if (tls == null) "http" else "https"}://127.0.0.1:${server.address.port}/"

    /** The school enrols the device [deviceId]. */
    fun enrol(deviceId: String) = enrolled.add(deviceId)

    /** Serves [content] as `files/[name]`; gives its URL. */
    fun serve(name: String, content: ByteArray): String {
        files[name] = content
        return "${url}files/$name"
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/")
        val realm = path.removePrefix("auth/realms/").substringBefore("/")
        when {
            path.startsWith("device.") && exchange.requestMethod == "POST" -> {
                logs[path.removePrefix("device.")] = exchange.requestBody.reader().readText()
                send(exchange, 204, null)
            }
            path.startsWith("device.") && exchange.requestMethod == "GET" -> send(exchange, logs[path.removePrefix("device.")])
            path == "devices/me" -> send(exchange, """{"ok": ${exchange.requestHeaders.getFirst("X-Device-Id") in enrolled}}""")
            path.startsWith("files/") -> files[path.removePrefix("files/")]?.let { send(exchange, 200, it) } ?: send(exchange, 404, null)
            path.startsWith("auth/realms/") && path.endsWith("/.well-known/openid-configuration") -> discovery(exchange, realm)
            path.startsWith("auth/realms/") && path.endsWith("/protocol/openid-connect/auth") -> authorize(exchange)
            path.startsWith("auth/realms/") && path.endsWith("/protocol/openid-connect/token") -> token(exchange, realm, form(exchange))
            path.startsWith("auth/realms/") && path.endsWith("/protocol/openid-connect/logout") -> {
                claims(form(exchange)["refresh_token"])?.let { revoked.add(it.get("jti").asString) }
                send(exchange, 204, null)
            }
            path == "graphql" -> graphql(exchange)
            path == "generate_204" && exchange.requestMethod == "PUT" -> send(exchange, 204, null)
            else -> send(exchange, 404, null)
        }
    }

    private fun form(exchange: HttpExchange): Map<String, String> = parameters(exchange.requestBody.reader().readText())

    private fun parameters(text: String?): Map<String, String> = text.orEmpty().split("&")
        .filter { it.contains("=") }
        .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun token(exchange: HttpExchange, realm: String, form: Map<String, String>) {
        val username = when (form["grant_type"]) {
            "password" -> signedIn(form["username"], form["password"])
                ?.also { if (accounts.getAsJsonObject(it).get("setUp")?.asBoolean == false) return send(exchange, 400,
                    """{"error":"invalid_grant","error_description":"Account is not fully set up"}""") }
                ?: return send(exchange, 401, INVALID_CREDENTIALS)
            "authorization_code" -> codes.remove(form["code"])?.let { (username, client, nonce) ->
                return send(exchange, 200, gson.toJson(tokens(realm, username, client, nonce)))
            } ?: return send(exchange, 400, """{"error":"invalid_grant","error_description":"Code not valid"}""")
            "refresh_token" -> claims(form["refresh_token"])?.takeIf { it.get("typ").asString == "Refresh" && it.get("jti").asString !in revoked }
                ?.get("sub")?.asString ?: return send(exchange, 400, """{"error":"invalid_grant","error_description":"Token is not active"}""")
            else -> return send(exchange, 400, """{"error":"unsupported_grant_type"}""")
        }
        send(exchange, 200, gson.toJson(tokens(realm, username, form["client_id"], null)))
    }

    private fun discovery(exchange: HttpExchange, realm: String) {
        val issuer = "${url}auth/realms/$realm"
        send(exchange, gson.toJson(mapOf("issuer" to issuer, "authorization_endpoint" to "$issuer/protocol/openid-connect/auth",
            "token_endpoint" to "$issuer/protocol/openid-connect/token", "end_session_endpoint" to "$issuer/protocol/openid-connect/logout",
            "jwks_uri" to "$issuer/protocol/openid-connect/certs", "response_types_supported" to listOf("code"),
            "subject_types_supported" to listOf("public"), "id_token_signing_alg_values_supported" to listOf("HS256"))))
    }

    /** The browser's sign-in page: right credentials redirect to the client with a code, which the token endpoint takes once. */
    private fun authorize(exchange: HttpExchange) {
        val query = parameters(exchange.requestURI.rawQuery)
        val username = signedIn(query["username"], query["password"]) ?: return send(exchange, 401, INVALID_CREDENTIALS)
        val code = UUID.randomUUID().toString()
        codes[code] = Triple(username, query["client_id"], query["nonce"])
        exchange.responseHeaders.add("Location", "${query["redirect_uri"]}?code=$code&state=${URLEncoder.encode(query["state"].orEmpty(), "UTF-8")}")
        send(exchange, 302, null)
    }

    /** [username] when [password] is theirs, else null. */
    private fun signedIn(username: String?, password: String?): String? =
        username?.takeIf { accounts.getAsJsonObject(it)?.get("password")?.asString == password }

    /** The tokens of [username]: "exp" comes first in each, as the app reads it. */
    private fun tokens(realm: String, username: String, client: String?, nonce: String?): Map<String, Any> {
        val user = accounts.getAsJsonObject(username)
        val now = System.currentTimeMillis() / 1000
        fun claims(type: String, lifetime: Long) = linkedMapOf<String, Any>(
            "exp" to now + lifetime, "iat" to now, "jti" to UUID.randomUUID().toString(), "typ" to type,
            "iss" to "${url}auth/realms/$realm", "sub" to username, "preferred_username" to username,
            "name" to user["name"].asString, "given_name" to user["given_name"].asString, "family_name" to user["family_name"].asString,
            "https://hasura.io/jwt/claims" to mapOf("x-hasura-uai" to user["uai"].asString,
                "x-hasura-user-id" to user["user_id"].asString, "x-hasura-organization-id" to user["organization_id"].asString))
        val id = claims("ID", tokenLifetime).apply { client?.let { put("aud", it) }; nonce?.let { put("nonce", it) } }
        return mapOf("access_token" to jwt(claims("Bearer", tokenLifetime)), "token_type" to "Bearer", "expires_in" to tokenLifetime,
            "refresh_token" to jwt(claims("Refresh", refreshLifetime)), "id_token" to jwt(id))
    }

    private fun jwt(claims: Map<String, Any>): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val signed = encoder.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." +
            encoder.encodeToString(gson.toJson(claims).toByteArray())
        return signed + "." + encoder.encodeToString(mac(signed))
    }

    private fun mac(text: String) = Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(key, "HmacSHA256"))
        doFinal(text.toByteArray())
    }

    /** The claims of a token it signed and that has not expired, else null. */
    private fun claims(token: String?): JsonObject? {
        val parts = token?.split(".")?.takeIf { it.size == 3 } ?: return null
        if (!Base64.getUrlEncoder().withoutPadding().encodeToString(mac(parts[0] + "." + parts[1])).equals(parts[2])) return null
        return gson.fromJson(String(Base64.getUrlDecoder().decode(parts[1])), JsonObject::class.java)
            .takeIf { it.get("exp").asLong >= System.currentTimeMillis() / 1000 }
    }

    private fun graphql(exchange: HttpExchange) {
        val request = exchange.requestBody.reader().readText()
        if (claims(exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "))?.get("typ")?.asString != "Bearer") {
            return send(exchange, 200, """{"errors":[{"message":"Could not verify JWT: JWTExpired","extensions":{"code":"invalid-jwt"}}]}""")
        }
        synchronized(notifications) { notifications.add(request) }
        send(exchange, 200, """{"data":{"insert_shared_device_notification":{"returning":[{"result":"OK"}]}}}""")
    }

    private fun send(exchange: HttpExchange, body: String?) = if (body == null) send(exchange, 404, null) else send(exchange, 200, body)

    private fun send(exchange: HttpExchange, code: Int, body: String?) = send(exchange, code, body?.toByteArray() ?: ByteArray(0))

    private fun send(exchange: HttpExchange, code: Int, bytes: ByteArray) {
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)

    private companion object {
        const val INVALID_CREDENTIALS = """{"error":"invalid_grant","error_description":"Invalid user credentials"}"""
    }
}
