/*
 * Checks that signed-file loading returns the payload for a file signed by the expected
 * certificate, and null for one that is tampered with, foreign or unsigned.
 */
package com.fennevik.common.encryption

import com.fennevik.testing.SigningKeys
import okio.ByteString.Companion.encodeUtf8
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class EncryptionTest {

    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun aSignedFileIsReadAndATamperedOrForeignOrUnsignedOneRefused() {
        val school = SigningKeys(folder.root, "school")
        val other = SigningKeys(folder.root, "other")
        fun file(name: String, text: String) = File(folder.root, name).apply { writeText(text) }

        assertEquals("""{"units": []}""", Encryption.loadAndVeryFile(school.certificate, file("units.jws", school.jws("""{"units": []}"""))))

        // The compact token splits at its dots into header, payload and signature.
        val (header, _, signature) = school.jws("""{"units": []}""").split('.')
        // A different base64url payload under the original signature must fail verification.
        val tampered = "$header.${"""{"units": ["evil"]}""".encodeUtf8().base64Url()}.$signature"
        assertNull(Encryption.loadAndVeryFile(school.certificate, file("tampered.jws", tampered)))
        assertNull(Encryption.loadAndVeryFile(school.certificate, file("foreign.jws", other.jws("{}"))))
        // A plain JSON file has no token structure at all.
        assertNull(Encryption.loadAndVeryFile(school.certificate, file("plain.jws", "{}")))
    }
}
