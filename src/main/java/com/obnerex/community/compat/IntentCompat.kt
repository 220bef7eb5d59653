/*
 * Reads a typed Parcelable extra through the class-checked overload on Android 13 (TIRAMISU) and
 * later, and through the older untyped call cast to T on earlier versions.
 */
package com.obnerex.community.compat

import android.content.Intent
import android.os.Build
import android.os.Parcelable

/**
 * Reads typed extras with the API that the running Android version offers.
 */
class IntentCompat private constructor(private val intent: Intent) {

    fun <T : Parcelable> getParcelableExtra(name: String, clazz: Class<T>): T? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(name, clazz)
        } else {
            // The untyped call is deprecated from API 33 but is the only one earlier versions
            // offer.
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<T>(name)
        }

    companion object {
        fun from(intent: Intent) = IntentCompat(intent)
    }
}
