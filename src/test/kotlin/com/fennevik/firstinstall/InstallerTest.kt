/*
 * Runs installationObservable end to end in a temporary folder. A units file signed as a token
 * names a payload directory whose script writes a marker file. The tests check three outcomes. A
 * verified unit runs once, and its state is stored encrypted and reloaded. A units file signed by
 * another key fails the installation. A payload changed after signing is skipped.
 */
package com.fennevik.firstinstall

import com.fennevik.scriptrunner.ScriptExecutorFactoryImpl
import com.fennevik.scriptrunner.libraries.FileSystemLibrary
import com.fennevik.sqoolcommon.security.SignedDirectoryErrorType
import com.fennevik.testing.SigningKeys
import com.fennevik.testing.executionContext
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.util.concurrent.TimeUnit

class InstallerTest {

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * These are lazy because the folder rule creates its root only when a test starts, and reading
     * the root earlier throws.
     */
    private val school by lazy { SigningKeys(folder.root, "school") }
    private val gson = Gson()
    private val executionContext by lazy { executionContext(folder.newFolder("device")) }
    private val base by lazy { folder.newFolder("install") }
    private val context by lazy { InstallationContext(base) }
    private val marker by lazy { File(base, "installed.txt") }

    /** A units file naming one unit, whose signed payload writes a marker when it runs. */
    private fun prepare(unitsSigner: SigningKeys = school) {
        // The payload script writes the running unit's script name, so the marker reads wifi after
        // a run.
        File(base, "wifi").apply { mkdirs() }.resolve("index.js").writeText(
            """var configurationUnit = { check: function() { return true; },
               perform: function() { fs.writeFileSync("${marker.path}", context.scriptName); return true; } };"""
        )
        school.signDirectory(File(base, "wifi"))
        // The units file can be signed by another key while the payload stays signed by the school
        // key.
        context.unitsFile.writeText(unitsSigner.jws("""[{"name": "wifi", "payloadDirectory": "wifi", "description": "Wi-Fi"}]"""))
    }

    /**
     * The installation is verified against the school certificate, and the run waits up to 30
     * seconds.
     */
    private fun install() = installationObservable(
        context, ScriptExecutorFactoryImpl(executionContext, listOf(FileSystemLibrary())), gson,
        school.certificate, executionContext.crypter
    ).test().awaitDone(30, TimeUnit.SECONDS)

    @Test
    fun aSignedUnitRunsOnceAndItsStateIsKeptEncryptedAndReloaded() {
        prepare()

        // The last emitted state is the final one.
        val done = install().assertComplete().values().last()
        assertEquals(InstallationStatus.Done, done.status)
        assertEquals(PayloadStatus.Verified, done.unitStates.single().payloadStatus)
        assertEquals(InstallationUnitStatus.Executed, done.unitStates.single().status)
        assertEquals("wifi", marker.readText())
        // The unit name is absent from the state file's text, so the state isn't stored in
        // readable form.
        assertFalse(context.stateFile.readText().contains("wifi"))

        val reloaded = context.loadState(gson, school.certificate, executionContext.crypter)
        assertEquals(InstallationStatus.Done, reloaded.status)
        assertEquals(InstallationUnitStatus.Executed, reloaded.unitStates.single().status)

        marker.delete()
        // With the state reloaded as Executed, a second installation doesn't run the unit again.
        install().assertComplete()
        assertFalse(marker.exists())

        // Cleaning removes the payloads and the units file, and keeps the state unless told not to.
        assertTrue(context.clean())
        assertFalse(File(base, "wifi").exists() || context.unitsFile.exists())
        assertEquals(InstallationStatus.Done, context.loadState(gson, school.certificate, executionContext.crypter).status)
        assertTrue(context.clean(preserveState = false))
        assertFalse(context.stateFile.exists())
    }

    @Test
    fun aUnitsFileWhoseSignatureFailsIsRefused() {
        prepare(unitsSigner = SigningKeys(folder.root, "intruder"))

        install().assertError(InstallationStateException::class.java)
        assertFalse(marker.exists())
        // A refused units file leaves no state behind.
        assertFalse(context.stateFile.exists())
    }

    @Test
    fun aTamperedPayloadIsSkippedAndNotRun() {
        prepare()
        // Changing a file after signing breaks the directory signature.
        File(base, "wifi/index.js").appendText("\n// changed after signing")

        val unit = install().assertComplete().values().last().unitStates.single()
        assertEquals(PayloadStatus.SignatureError, unit.payloadStatus)
        assertEquals(SignedDirectoryErrorType.FileError, unit.payloadErrorType)
        assertEquals(InstallationUnitStatus.Skipped, unit.status)
        assertTrue(!marker.exists())
    }
}
