package com.selbenor.devicemanager.application

import com.selbenor.devicemanager.facts.DeviceFacts
import com.fennevik.sqoolcommon.util.digest
import com.fennevik.testing.BrokerDevice
import com.fennevik.testing.eventually
import com.fennevik.testing.startedAppBackEnd
import com.fennevik.testing.stopStartedApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/**
 * A script on the started app's scripts topic. V8's native library loads into one class loader of
 * a JVM, here Robolectric's: the build runs this test in a JVM of its own.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = DeviceManagerApplication::class)
@LooperMode(LooperMode.Mode.PAUSED)
class StartedAppScriptsTest {

    private val application = RuntimeEnvironment.getApplication()
    private val backEnd = startedAppBackEnd(application)
    private val server = BrokerDevice(application, prefix = "/selbenor/")

    @After
    fun tearDown() {
        server.publish("/selbenor/scripts", "", retained = true)
        server.close()
        backEnd.close()
        stopStartedApp()
    }

    @Test
    fun aScriptSentOnTheScriptsTopicRunsWithTheAppsLibraries() {
        eventually(30) { shadowOf(application).peekNextStartedService() != null }
        val script = """
            var configurationUnit = { check: function() { return true; }, perform: function() {
                facts.setFact("greeting", "hello from " + context.scriptName);
                dm.command("mqtt", "ping", function(error, value) { facts.setFact("ping", value); });
                return true;
            } };
            """.toByteArray()
        val item = "/selbenor/items/scripts/hello"
        server.publish(item, "md5:${script.digest("md5")}", retained = true)
        server.publish("/selbenor/scripts", """[{"topic": "$item", "url": "${backEnd.serve("hello.js", script)}"}]""", retained = true)
        eventually(60) { server.ask("scripts", "list") == """["$item"]""" }

        val facts = GlobalContext.get().get<DeviceFacts>()
        eventually(30) { facts.getString("ping") == "pong" }
        assertEquals("hello from $item", facts.getString("greeting"))
    }
}
