package com.obnerex.community.data

/**
 * The app's log: info, warning and error lines, each with an optional cause.
 */
interface Logger {
    /**
     * Callers pass a cause only when an exception explains the line.
     */
    fun i(message: String, throwable: Throwable? = null)
    fun w(message: String, throwable: Throwable? = null)
    fun e(message: String, throwable: Throwable? = null)
}
