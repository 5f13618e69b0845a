package com.selbenor.devicemanager.authentication

import android.util.Base64
import com.google.gson.Gson
import com.fennevik.common.android.exception.CrashlyticsLogger
import java.nio.charset.Charset
import java.util.Calendar
import java.util.Date
import org.threeten.bp.Instant

class AuthenticationTokenParser(private val gson: Gson) {

  companion object {
    private const val FULL_TOKEN = "fullToken"
    private const val ACCESS_TOKEN = "accessToken"
    private const val ID_TOKEN = "idToken"
    private const val REFRESH_TOKEN = "refreshToken"
    private const val EXPIRES_IN = "expiresIn"
  }

  /**
   * The expiry is counted from the moment of parsing, not from when the token was issued; 300
   * gives now plus five minutes.
   */
  private fun expirationDateFromNow(secondsUntilExpiration: Int): Date {
    // Setup calendar to add correct seconds to current date
    val calendar = Calendar.getInstance()
    calendar.time = Date()
    calendar.add(Calendar.SECOND, secondsUntilExpiration)
    return calendar.time
  }

  private fun toResourcesAuthenticationToken(
    preferenceMap: Map<String, String>
  ): ResourcesAuthenticationToken? {
    // An empty map means no stored token and gives null. A missing or non-numeric expiresIn makes
    // toInt throw.
    return if (preferenceMap.isNotEmpty()) {
      ResourcesAuthenticationToken(
        fullToken = preferenceMap[FULL_TOKEN] ?: "",
        accessToken = preferenceMap[ACCESS_TOKEN] ?: "",
        idToken = preferenceMap[ID_TOKEN] ?: "",
        refreshToken = preferenceMap[REFRESH_TOKEN] ?: "",
        expirationDate = expirationDateFromNow(
          secondsUntilExpiration = (preferenceMap[EXPIRES_IN] ?: "").toInt()
        ))
    } else {
      null
    }
  }

  fun getDecodedJwtTokenParts(jwtToken: String): JWTContent {
    try {
      val decodedText = decodeJWTToken(jwtToken)
      return gson.fromJson(decodedText, JWTContent::class.java)!!
    } catch (ex: Exception) {
      // Only a generic message is logged; the original exception is rethrown to the caller.
      CrashlyticsLogger().logException(Exception("Error decoding JWT token"))
      throw ex
    }
  }

  /*
    Take access token, split it into parts, take the second one (index 1),
    decode it because it's "encoded" in base64
   */
  private fun decodeJWTToken(accessToken: String): String {
    // Index 1 is the payload; a token without a dot throws here.
    val part = accessToken.split(".")[1]
    val decodedPart = Base64.decode(part, Base64.NO_WRAP or Base64.NO_PADDING or Base64.URL_SAFE)
    return String(decodedPart, Charset.defaultCharset())
  }

  /*
  When calling `decodeJWTToken` on the JWTToken, the output is something like this :
  {
    "exp":1621097968,
    "iat":1621097668,
    ...
  }

  We take the value after `"exp":` and before the next `,` or, when exp is the last claim, the
  closing `}`, thus we get `1621097968`
   */
  fun isTokenExpired(token: String?): Boolean {
    if (token == null) return true
    val timeStampExpiration = decodeJWTToken(token)
      .substringAfter("exp\":")
      .substringBefore(",")
      .substringBefore("}")
      .toLong()
    // A token whose expiry equals the current second still counts as valid.
    return Instant.now().isAfter(Instant.ofEpochSecond(timeStampExpiration))
  }
}
