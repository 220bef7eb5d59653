package com.obnerex.community.activity

import kotlinx.coroutines.CancellationException

/**
 * Ends the splash stages where the user must act first. As a cancellation it ends the run quietly
 * instead of failing the activity's scope.
 */
class StopStagesException : CancellationException("The splash stages were stopped")

/**
 * Ends the splash stage flow so that it starts over (see shouldRetry).
 */
class ShouldRetryException : Exception("The splash stages are retried")
