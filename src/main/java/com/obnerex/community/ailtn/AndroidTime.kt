package com.obnerex.community.ailtn

/**
 * The wall clock in milliseconds since 1970, the time base of the app's instrumentation events.
 */
class AndroidTime {
    /**
     * Wall-clock time, so it can jump back or forward when the device clock is reset.
     */
    fun timeIntervalSince1970(): Long = System.currentTimeMillis()
}
