package com.obnerex.community.splash

import android.os.Parcel
import android.os.Parcelable

/**
 * The splash durations in ms. The loading hints step up after [soft], [hard], then
 * [connectedSoft] and [connectedHard] more; the last-try hint follows after [issueCheck], and the
 * load counts as timed out [apiHard] later, which is also how long the API access check may take.
 * Parcelable so integration tests can pass their own timing as an intent extra.
 */
data class Timing(
    val soft: Long,
    val hard: Long,
    val connectedSoft: Long,
    val connectedHard: Long,
    val apiHard: Long,
    val issueCheck: Long,
) : Parcelable {

    /** How long the first page may take before the load times out. */
    val cumulativeTimeoutMs: Long get() = hard + connectedSoft + connectedHard + issueCheck + apiHard

    /** How long the page's full-load callback is waited for. */
    val waitForJavaScriptCallbackMs: Long get() = cumulativeTimeoutMs

    private constructor(parcel: Parcel) : this(
        parcel.readLong(), parcel.readLong(), parcel.readLong(),
        parcel.readLong(), parcel.readLong(), parcel.readLong(),
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        listOf(soft, hard, connectedSoft, connectedHard, apiHard, issueCheck).forEach(parcel::writeLong)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Timing> {
        override fun createFromParcel(parcel: Parcel): Timing = Timing(parcel)
        override fun newArray(size: Int): Array<Timing?> = arrayOfNulls(size)
    }
}
