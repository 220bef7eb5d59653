/*
 * Records the WebView engine's major version once and classifies it against minVersion. getVersion
 * suspends until a version has been stored. After the first stored value, further sets are ignored
 * until reset is called.
 */
package com.obnerex.community.webview

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

class WebkitManager {

    private val version = MutableStateFlow<Version?>(null)
    var minVersion = 84
        internal set

    sealed class Version {
        data class Invalid(val minVersion: Int, val version: Int?) : Version()
        data class Valid(val value: Int) : Version()
    }

    private var canSet = true

    fun setVersion(value: Int) {
        setVersion(
            if ((1..(minVersion - 1)).contains(value) || value < 0)
                Version.Invalid(minVersion, value)
            else
                Version.Valid(value)
        )
    }

    private fun setVersion(version: Version) {
        // Only the first call after construction or reset stores a value.
        if (canSet) {
            canSet = false
            this.version.value = version
        }
    }

    suspend fun getVersion() : Version {
        // Suspends until the state holds a non-null value, then returns it.
        return version.filterNotNull().first()
    }

    fun setVersionFromUserAgent(userAgent: String) {
        // Group 2 holds the digits after "Chrome/", so "Chrome/91.0.4472" yields 91.
        Regex("(chrome/)+([\\d+]+)", RegexOption.IGNORE_CASE)
            .find(userAgent, 0)
            ?.groupValues?.get(2)?.toIntOrNull().let {
                // When there is no match or no number, the version is stored as Invalid with a
                // null version.
                if (it == null)
                    setVersion(Version.Invalid(minVersion, null))
                else
                    setVersion(it)
            }
    }

    fun reset() {
        canSet = true
    }
}
