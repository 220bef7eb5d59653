package com.obnerex.community.scopes

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Process-wide scopes; a SupervisorJob keeps one failing child from cancelling the others.
 */
object AppScope : CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Main)

/**
 * BackgroundScope and NetworkScope both run on the IO pool, but each has its own SupervisorJob.
 */
object BackgroundScope : CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.IO)

/**
 * One worker, so markers and instrumentation events keep the order they were made in.
 */
@OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
object InstrumentationScope : CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))

object NetworkScope : CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.IO)
