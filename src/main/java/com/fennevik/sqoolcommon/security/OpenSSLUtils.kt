package com.fennevik.sqoolcommon.security

/**
 * Stand-in. The app's own cypher turns its hidden strings (the MQTT password, the support code)
 * back into text; that decoding is not rebuilt here. Both directions hand the text back unchanged,
 * so the values configured in plain text (BuildConfig's placeholders, the device id) are used as
 * they are.
 */
object OpenSSLUtils {

    fun cypher(plain: String, key: String): String = plain

    fun decypher(encoded: String, key: String): String = encoded
}
