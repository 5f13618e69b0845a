/*
 * Standalone helpers: one opens a buffered output file under a directory after rejecting names
 * that resolve outside it, one takes a run of linked certificates from an array, and one parses
 * PEM-armoured text into an X.509 certificate.
 */
package unnamed

import com.fennevik.common.log.Log
import com.fennevik.sqoolcommon.security.JarVerifier
import okio.ByteString.Companion.decodeBase64
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.security.cert.Certificate
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.logging.Level
import java.util.logging.Logger

private val LOG = Logger.getLogger("SecurityUtils")
    @Throws(IOException::class)
    fun File.fileOutputStream(name: String): OutputStream = run {
        // name may hold separators or "..", so it is only trusted after canonical resolution
        // below.
        val destFile = File(this, name)

        val log = JarVerifier.LOG
        val level = Level.FINE
        if (log.isLoggable(level)) {
            val logData = Log.getLogData(3)
            log.logp(level, logData.className, logData.toString(), "destFileOutput ${destFile.absolutePath}", null as Throwable?)
        }

        val canonicalDestinationDirPath = this.canonicalPath
        val canonicalDestinationFile = destFile.canonicalPath
        // The trailing separator matters: with dir /data/out and name "../outx/a", the result
        // /data/outx/a starts with "/data/out" but not "/data/out/", so it is rejected; a name
        // resolving to the directory itself is rejected too.
        if (!canonicalDestinationFile.startsWith(canonicalDestinationDirPath + File.separator)) {
            throw IOException("Entry is outside of the target dir: $name")
        }
        destFile.parentFile.mkdirs()
        destFile.createNewFile()

        // The caller owns the returned stream and must close it; an existing file is truncated.
        BufferedOutputStream(FileOutputStream(destFile))
    }

    // Collects the certificates from startIndex for as long as each one is issued by the next
    fun Array<Certificate?>.chain(startIndex: Int): Array<X509Certificate>? {
        // A startIndex past the last element yields null rather than an empty array.
        if (startIndex > this.size - 1) {
            return null
        }
        var end = startIndex
        // Example: with four certificates and startIndex 1, if cert[2]'s subject equals cert[1]'s
        // issuer but cert[3]'s does not match cert[2]'s issuer, end stays 2 and entries 1..2 are
        // returned. A null element in range makes the cast throw.
        for (i in startIndex until this.size - 1) {
            val issuer = (this[i + 1] as X509Certificate).subjectDN
            if (issuer != (this[i] as X509Certificate).issuerDN) {
                break
            }
            end = i + 1
        }
        return (startIndex..end).map { this[it] as X509Certificate }.toTypedArray()
    }

@Throws(CertificateException::class)
fun String.getCertificate(): X509Certificate? {
    val base64 = this.replace("-----BEGIN CERTIFICATE-----", "")
            .replace("-----END CERTIFICATE-----", "")
            .replace("\n", "")
    // Input that okio cannot decode as Base64 yields null instead of an exception.
    return base64.decodeBase64()
            ?.let {
                val certificateFactory = CertificateFactory.getInstance("X.509")
                certificateFactory.generateCertificate(
                        ByteArrayInputStream(it.toByteArray())
                ) as X509Certificate
            }
}
