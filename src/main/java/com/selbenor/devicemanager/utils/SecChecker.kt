/*
 * Verifies SHA1withRSA signatures against an RSA public key that is either passed in or loaded
 * from an app asset. That asset is read through FileCrypter's stream and parsed as Base64 X.509
 * text with optional dashed header and footer lines. The companion's checkSignature verifies bytes
 * already in memory, and the two simple instance overloads hand it readFile's result with the held
 * key. The CheckProgress overload instead streams the file in 4 MiB chunks and reports progress as
 * it goes. A missing key or input, and the caught crypto or I/O errors, give false or a null key.
 */
package com.selbenor.devicemanager.utils

import android.content.Context
import android.util.Base64
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.charset.Charset
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec

/**
 * A null key makes every checkSignature call return false.
 */
class SecChecker(
    private val publicKey: PublicKey?
) {

    /**
     * If the embedded key can't be loaded, the checker holds null and so rejects every signature.
     */
    constructor(context: Context) : this(readEmbeddedPublicKey(context))

    companion object {

        // @JvmOverloads also gives Java a two-argument form whose key defaults to null, and that
        // form always returns false.
        @JvmOverloads
        fun checkSignature(
            data: ByteArray?,
            signatureData: ByteArray?,
            publicKey: PublicKey? = null
        ): Boolean {
            // The key, data and signature are checked before any crypto work starts.
            if (
                publicKey == null
                || CollectionUtils.isEmpty(data)
                || CollectionUtils.isEmpty(signatureData)
            )
                return false

            try {

                // Each call makes its own Signature, so concurrent calls share no verifier state.
                val signature = Signature.getInstance("SHA1withRSA")
                signature.initVerify(publicKey)
                signature.update(data)
                return signature.verify(signatureData)

            } catch (e: NoSuchAlgorithmException) {

                Log.e("TAG", "checkSignature", e)
            } catch (e: InvalidKeyException) {

                Log.e("TAG", "checkSignature", e)
            } catch (e: SignatureException) {

                Log.e("TAG", "checkSignature", e)
            }
            // This line is reached only after one of the caught exceptions has been logged.
            return false
        }

        // For the caught I/O, algorithm and key-spec errors this returns null instead of throwing.
        fun readPublicKey(inputStream: InputStream): PublicKey? {

            var result: PublicKey? = null

            try {

                val keyList =
                    readFilelLines(inputStream).toMutableList()

                if (CollectionUtils.isEmpty(keyList))
                    return null

                // Strip PEM header and footer lines
                if (keyList.size > 1) {
                    val first = keyList[0]!!
                    if (first.startsWith("-----")) {
                        val last = CollectionUtils.last(keyList)!!
                        if (last.startsWith("-----")) {
                            keyList.removeAt(0)
                            // The last index is taken after the header is removed, so it still
                            // points at the footer.
                            keyList.removeAt(CollectionUtils.lastIndex(keyList))
                        }
                    }
                }

                val keyString = keyList.joinToString()
                Log.i("TAG", "keyString:$keyString")

                val keyBytes = keyString.toByteArray(Charset.forName("utf-8"))
                // The decoded bytes are the DER key that X509EncodedKeySpec expects.
                val decoded = Base64.decode(keyBytes, Base64.DEFAULT)

                val spec = X509EncodedKeySpec(decoded)
                val kf = KeyFactory.getInstance("RSA")
                result = kf.generatePublic(spec)

            } catch (e: IOException) {
                Log.i("TAG", "error", e)
            } catch (e: NoSuchAlgorithmException) {
                Log.i("TAG", "error", e)
            } catch (e: InvalidKeySpecException) {
                Log.i("TAG", "error", e)
            }
            return result
        }

        fun readEmbeddedPublicKey(context: Context): PublicKey? {

            try {

                val assets = context.assets
                // `use` closes the wrapped stream after parsing. An IOException from opening the
                // asset falls through to return null.
                return FileCrypter.getCryptedInputStream(
                    assets.open("raw/qooq_pub.cpt")
                ).use {
                    return@use readPublicKey(it!!)
                }
            } catch (e: IOException) {

            }
            return null
        }
    }


    /**
     * The percentage argument is a fraction of bytes processed, with 1.0 meaning done, and error
     * is true only on the failure path.
     */
    interface CheckProgress {
        fun setCheckProgress(percentage: Double, error: Boolean)
    }

    fun checkSignature(
        filename: String?,
        signatureData: ByteArray?
    ): Boolean =
        checkSignature(readFile(filename), signatureData, publicKey)

    fun checkSignature(
        file: File,
        signatureData: ByteArray?
    ): Boolean =
        checkSignature(readFile(file), signatureData, publicKey)

    /**
     * Hashes the file chunk by chunk instead of loading it whole, and reports progress after each
     * chunk.
     */
    fun checkSignature(
        filename: String?,
        signatureData: ByteArray?,
        p: CheckProgress?
    ): Boolean {

        // This first callback fires even when the key is missing; that early false return sends no
        // further callback.
        p?.setCheckProgress(0.0, false)

        if (publicKey == null)
            return false

        try {

            val signature = Signature.getInstance("SHA1withRSA")
            signature.initVerify(publicKey)

            val data = ByteArray(4 * 1024 * 1024)
            val file = File(filename)
            var processedBytes = 0L
            var read: Int
            // A zero-length file uses 1 as the divisor to avoid dividing by zero. With full 4 MiB
            // reads, a 10 MiB file reports 0.4, 0.8 and then 1.0.
            val dataFileSize = file.length().let { if (it == 0L) 1L else it }
            val stream = FileInputStream(file)

            while (stream.read(data).also { read = it } != -1) {

                // Only the bytes read in this pass are hashed, so a short final chunk adds no
                // stale buffer contents.
                signature.update(data, 0, read)

                processedBytes += read
                val percentage =
                    (processedBytes.toDouble()).div(dataFileSize)
                p?.setCheckProgress(percentage, false)
            }
            stream.close()

            // On this path no error callback is sent, and the last progress reported is the one
            // from the final chunk.
            return signature.verify(signatureData)

        } catch (e: NoSuchAlgorithmException) {

            Log.e("TAG", "checkSignature", e)
        } catch (e: InvalidKeyException) {

            Log.e("TAG", "checkSignature", e)
        } catch (e: SignatureException) {

            Log.e("TAG", "checkSignature", e)
        } catch (e: IOException) {

            Log.e("TAG", "checkSignature", e)
        }

        // This line is reached only after a caught exception, and it reports 1.0 with error set.
        p?.setCheckProgress(1.0, true)
        return false
    }
}
