/*
 * Builds an X509TrustManager that combines the platform default trust manager with one initialised
 * from a supplied keystore. Both are resolved through TrustManagerFactory with its default
 * algorithm when an instance is created. The check methods try them in order, default first, and
 * stop at the first one that accepts. getAcceptedIssuers concatenates the issuers of both, and
 * getTrustManagers wraps a new instance in the TrustManager array that SSLContext.init expects.
 */
package com.fennevik.common.android.utils

import com.fennevik.common.log.Log
import com.fennevik.common.log.LogData
import com.fennevik.common.utils.tryOrNull

import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.logging.Level
import java.util.logging.Logger

import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Trusts a chain when either the default trust manager or the one backed by the given keystore trusts it.
 */
class CompositeX509TrustManager(keystore: KeyStore) : X509TrustManager {
	companion object {
		fun getTrustManagers(keyStore: KeyStore) = arrayOf<TrustManager>(CompositeX509TrustManager(keyStore))

		fun getDefaultTrustManager(): X509TrustManager? {
			// Passing null to TrustManagerFactory.init makes the factory use the platform's
			// default trust store.
			return getTrustManager(null)
		}

		fun getTrustManager(keystore: KeyStore?): X509TrustManager? {
			val defaultAlgorithm = TrustManagerFactory.getDefaultAlgorithm()
			return getTrustManager(defaultAlgorithm, keystore)
		}

		/**
		 * Returns the first X509TrustManager the factory produces, or null when there is none. It
		 * also returns null when the algorithm is unavailable or the keystore cannot be read,
		 * after logging the exception at SEVERE if that level is enabled.
		 */
		private fun getTrustManager(algorithm: String, keystore: KeyStore?): X509TrustManager? {
			try {
				val trustManagerFactory = TrustManagerFactory.getInstance(algorithm)
				trustManagerFactory.init(keystore)
				
				val trustManagers = trustManagerFactory.trustManagers
				return trustManagers.filterIsInstance<X509TrustManager>().firstOrNull()
			} catch(e: NoSuchAlgorithmException) {
				val level = Level.SEVERE
				if(Logger.getGlobal().isLoggable(level)) {
					val data: LogData = Log.getLogData(3)
					tryOrNull { Logger.getLogger(data.tag) }
						?.takeIf { it.isLoggable(level) }
						?.logp(level, data.className, data.toString(), "getTrustManager(): There is an exception", e)
				}
			} catch(e: KeyStoreException) {
				val level = Level.SEVERE
				if(Logger.getGlobal().isLoggable(level)) {
					val data: LogData = Log.getLogData(3)
					tryOrNull { Logger.getLogger(data.tag) }
						?.takeIf { it.isLoggable(level) }
						?.logp(level, data.className, data.toString(), "getTrustManager(): There is an exception", e)
				}
			}

			return null
		}
	}

	/**
	 * The non-null assertions make construction throw a NullPointerException if either lookup
	 * fails, so an instance always holds exactly two managers, the default first.
	 */
	private val trustManagers = mutableListOf(
		getDefaultTrustManager()!!,
		getTrustManager(keystore)!!
	)

	override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
		// Each manager signals rejection with a CertificateException; the first that returns
		// normally accepts the chain. Any other exception type propagates at once without trying
		// the rest.
		for(trustManager in trustManagers) {
			try {
				trustManager.checkClientTrusted(chain, authType)
				return
			} catch(e: CertificateException) {
				// Try the next trust manager
			}
		}
		// Reached only after every manager has rejected the chain.
		throw CertificateException("None of the TrustManagers trust this certificate chain")
	}

	override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
		for(trustManager in trustManagers) {
			try {
				trustManager.checkServerTrusted(chain, authType)
				return
			} catch(e: CertificateException) {
				// Try the next trust manager
			}
		}
		throw CertificateException("None of the TrustManagers trust this certificate chain")
	}

	override fun getAcceptedIssuers(): Array<X509Certificate> {
		val certificates = mutableListOf<X509Certificate>()
		for(trustManager in trustManagers) {
			// Issuers are appended in manager order, and duplicates between the two stores are
			// kept.
			certificates.addAll(trustManager.acceptedIssuers)
		}
		return certificates.toTypedArray()
	}
}
