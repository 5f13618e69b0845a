package com.fennevik.testing

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/**
 * Robolectric for the started app, whose scripts run in V8: J2V8's classes come from the test
 * JVM's class loader rather than the sandbox's, as its native library loads into one class loader
 * only (the script tests outside Robolectric load it first).
 */
class StartedAppRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("com.eclipsesource.v8.").build()
}
