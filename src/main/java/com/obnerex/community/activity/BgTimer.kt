package com.obnerex.community.activity

/**
 * How long the app has been in the background, measured from the last time an activity stopped.
 */
interface BgTimer {
    /** When an activity last stopped; 0 when no stop is pending. */
    var stopTimeMs: Long

    /** 0 while no stop is pending. */
    val timeInBackgroundMs: Long
}
