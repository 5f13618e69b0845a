/*
 * Runs unit scripts through ScriptExecutorFactoryImpl with a file-system library and a test
 * library, and checks results, logs and the two status events of each run. A script either
 * evaluates to a class constructed with the context or defines configurationUnit, and its check
 * decides whether perform runs. The later library shows that a run waits for pending callbacks and
 * ends with the outcome of the last one.
 */
package com.fennevik.scriptrunner

import com.fennevik.scriptrunner.libraries.BaseLibraryImpl
import com.fennevik.scriptrunner.libraries.FileSystemLibrary
import com.fennevik.sqoolcommon.tracking.ProcessEvent
import com.fennevik.testing.executionContext
import io.reactivex.subjects.ReplaySubject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.util.concurrent.TimeUnit

class JavaScriptRunnerTest {

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Replay keeps the events sent before statuses subscribes.
     */
    private val events = ReplaySubject.create<ProcessEvent<*>>()
    /** The run's two events, as it starts and as it ends. */
    private fun statuses() = events.take(2).timeout(10, TimeUnit.SECONDS).map { it.value as ScriptStatus }.toList().blockingGet()

    /** A library whose "later" answers the script's callback once the run's thread is free again. */
    private val laterLibrary = object : ScriptLibrary {
        override fun register(executor: InternalScriptExecutor) {
            object : BaseLibraryImpl(executor) {
                init {
                    // later takes a value and a callback, in that order.
                    runtime.registerVoid("later") { _, args ->
                        val callback = args.getObject(1)
                        // Registering the callback keeps the run open until it is answered.
                        executor.registerCallback(callback)
                        val value = args.getString(0)
                        // After 100 ms on the executor's scheduler, the value fail is answered
                        // with an error and any other value with a result.
                        executor.scheduler!!.scheduleDirect({
                            if (value == "fail") errorCallback(callback, IllegalStateException(value)) else resultCallback(callback, value)
                        }, 100, TimeUnit.MILLISECONDS)
                    }
                }
            }
        }
    }

    private fun run(script: String): Pair<File, io.reactivex.observers.TestObserver<ScriptExecutionResult>> {
        // newFolder fails if the folder exists, so tests that run twice delete it in between.
        val directory = folder.newFolder("unit").apply { resolve("index.js").writeText(script) }
        val factory = ScriptExecutorFactoryImpl(executionContext(folder.root), listOf(FileSystemLibrary(), laterLibrary), events)
        // scriptName is wifi, and the description Wi-Fi becomes the status's pretty name.
        val context = ScriptContext(directory, directory.scriptSource, "wifi", description = "Wi-Fi")
        // Each run waits up to 20 seconds for its result.
        return directory to factory.create(context).perform().test().awaitDone(20, TimeUnit.SECONDS)
    }

    @Test
    fun aRunnersCheckAndPerformRunInV8AndCallIntoJavaThroughALibrary() {
        val (directory, observer) = run(
            """
            class Runner {
                constructor(context) { this.context = context; }
                check() { return fs.existsSync(__dirname + "/index.js"); }
                perform() {
                    fs.writeFileSync(__dirname + "/out.txt", "written by " + this.context.scriptName + " on " + this.context.deviceId);
                    this.context.logger.log("done");
                    return true;
                }
            }
            Runner
            """
        )

        val result = observer.assertComplete().values().single()
        // The device id device-1 comes from the test execution context.
        assertEquals("written by wifi on device-1", directory.resolve("out.txt").readText())
        assertEquals(ScriptState.OK, result.state)
        // The logger's message is kept with its level prefix.
        assertEquals(listOf("[INFO] done"), result.log)
        // Each run sends RUNNING when it starts and its final state when it ends.
        assertEquals(listOf(ScriptState.RUNNING, ScriptState.OK), statuses().map { it.state })
    }

    @Test
    fun aScriptThatThrowsIsReportedAsFailed() {
        val (_, observer) = run(
            """
            var configurationUnit = { check: function() { return true; }, perform: function() { throw new Error("no wifi"); } };
            """
        )

        // The script's exception message is carried in the run's error.
        observer.assertError { it.message!!.contains("no wifi") }
        val status = statuses().last()
        assertEquals(ScriptState.FAILED, status.state)
        assertEquals("Wi-Fi", status.prettyName)

        // A script that cannot be evaluated fails too.
        folder.root.resolve("unit").deleteRecursively()
        // The missing closing brace makes evaluation fail.
        run("var configurationUnit = { check: function() { return true; }, perform: function() { return true; } ").second
            .assertError(Exception::class.java)
    }

    @Test
    fun aRunnerWhoseCheckFailsIsSkippedWithoutPerforming() {
        val (directory, observer) = run(
            """
            var configurationUnit = { check: function() { return false; }, perform: function() { fs.writeFileSync(__dirname + "/out.txt", "x"); return true; } };
            """
        )

        assertEquals(ScriptState.SKIPPED, observer.assertComplete().values().single().state)
        // A false check skips perform, so nothing is written.
        assertTrue(!directory.resolve("out.txt").exists())
    }

    @Test
    fun theRunEndsWithTheLastPendingCallbackAndItsOutcome() {
        val (directory, observer) = run(
            """
            var configurationUnit = { check: function() { return true; }, perform: function() {
                later("done", function(error, value) { fs.writeFileSync(__dirname + "/out.txt", value); return value; });
                return true;
            } };
            """
        )
        // The run's result is the value the callback returns, not the true that perform returns.
        assertEquals("done", observer.assertComplete().values().single().result)
        assertEquals("done", directory.resolve("out.txt").readText())

        folder.root.resolve("unit").deleteRecursively()
        val (_, failed) = run(
            """
            var configurationUnit = { check: function() { return true; }, perform: function() {
                later("fail", function(error) { throw new Error("callback got " + error); });
                return true;
            } };
            """
        )
        // The Java exception reaches the callback as a string, and the callback's throw fails the
        // run.
        failed.assertError { it.message!!.contains("callback got java.lang.IllegalStateException: fail") }
    }
}
