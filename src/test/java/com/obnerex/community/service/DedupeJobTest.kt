/*
 * Checks DedupeJob. While a run is suspended on the gate, a second call with another argument
 * joins that run and gets its result. A call made after completion runs again. Each yield lets the
 * async just started reach its call.
 */
package com.obnerex.community.service

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Test

class DedupeJobTest {
    @Test
    fun `overlapping calls share one run and a later call runs again`() = runBlocking {
        val gate = CompletableDeferred<Unit>()
        val runs = mutableListOf<Int>()
        val job = DedupeJob(this) { param: Int ->
            runs += param
            gate.await()
            runs.size
        }
        val first = async { job(1) }
        yield()
        val second = async { job(2) }
        yield()
        gate.complete(Unit)
        // Both results are 1, the size of runs after the single run with 1.
        assertEquals(1 to 1, first.await() to second.await())
        assertEquals(listOf(1), runs)
        // 2 because runs now holds 1 and 3.
        assertEquals(2, job(3))
        assertEquals(listOf(1, 3), runs)
    }
}
