package com.obnerex.community.service

import com.obnerex.community.scopes.BackgroundScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * Runs [block] once for calls that overlap: a call made while a run is in progress waits for that
 * run and gets its result (its own parameter is dropped); a call after it ends starts a new run.
 */
class DedupeJob<R, P>(
    private val scope: CoroutineScope = BackgroundScope,
    private val block: suspend (P) -> R,
) {
    private var running: Deferred<R>? = null

    suspend operator fun invoke(param: P): R {
        val run = synchronized(this) {
            // Under the lock, only a finished run is replaced, so overlapping calls share one. A
            // failure is rethrown to every caller awaiting it.
            running?.takeIf { it.isActive } ?: scope.async { block(param) }.also { running = it }
        }
        return run.await()
    }
}
