/*
 * Checks that SequentialTransformer runs one operation per item, starts each only after the
 * previous one succeeds, and completes only after the last.
 */
package com.fennevik.common.utils

import io.reactivex.Single
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.SingleSubject
import org.junit.Assert.assertEquals
import org.junit.Test

class SequentialTransformerTest {

    @Test
    fun eachItemWaitsForThePreviousOperationAndTheEndWaitsForTheLast() {
        // The map records which items' operations have been created.
        val operations = mutableMapOf<Int, SingleSubject<String>>()
        val upstream = PublishSubject.create<Int>()
        val observer = upstream
            .compose(SequentialTransformer<Int, String> { item -> SingleSubject.create<String>().also { operations[item] = it } })
            .test()

        upstream.onNext(1)
        upstream.onNext(2)
        upstream.onComplete()
        // Upstream has finished, yet only item 1's operation has started.
        assertEquals(setOf(1), operations.keys)

        operations.getValue(1).onSuccess("one")
        assertEquals(setOf(1, 2), operations.keys)
        // Item 2 starts once item 1 succeeds, and upstream completion is held back while it runs.
        observer.assertValues("one").assertNotComplete()

        operations.getValue(2).onSuccess("two")
        observer.assertValues("one", "two").assertComplete()
    }

    @Test
    fun aFailedOperationEndsTheStreamWithItsError() {
        val failure = IllegalStateException("install failed")
        PublishSubject.create<Int>().also { upstream ->
            val observer = upstream
                .compose(SequentialTransformer<Int, Int> { if (it == 2) Single.error(failure) else Single.just(it) })
                .test()
            listOf(1, 2, 3).forEach(upstream::onNext)
            // Item 2's error ends the stream, so item 3 produces nothing.
            observer.assertValues(1).assertError(failure)
        }
    }
}
