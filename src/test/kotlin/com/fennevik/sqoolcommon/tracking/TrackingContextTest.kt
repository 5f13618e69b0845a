/*
 * Checks that clone gives an independent TrackingContextImpl: setting and unsetting keys on the
 * clone leaves the original's keys as they were.
 */
package com.fennevik.sqoolcommon.tracking

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TrackingContextTest {

    @Test
    fun aCloneChangesApartFromItsOriginal() {
        val original = TrackingContextImpl().apply { set("school", "Lycée") }
        val clone = (original.clone() as TrackingContextImpl).apply { set("class", "2nde"); unset("school") }

        assertTrue("school" in original && "class" !in original)
        assertFalse("school" in clone)
    }
}
