package com.obnerex.community.activity

import kotlinx.coroutines.flow.FlowCollector

/**
 * Returning true retries a retryable method.
 */
internal suspend fun shouldRetry(collector: FlowCollector<Unit>, e: Throwable, attempt: Long) = e is ShouldRetryException
