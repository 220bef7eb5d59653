package com.obnerex.community.javascript

/**
 * Outcome of a script evaluated in a page: Error when it threw or could not run at all.
 */
sealed class EvaluationResult {
    /**
     * The script ran without throwing. Any value it produced is dropped.
     */
    data object Success : EvaluationResult()
    data class Error(val message: String) : EvaluationResult()
}
