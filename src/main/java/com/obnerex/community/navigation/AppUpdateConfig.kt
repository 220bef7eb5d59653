/*
 * Serializable app update settings, where both fields default to null when absent.
 */
package com.obnerex.community.navigation

import kotlinx.serialization.Serializable

@Serializable
data class AppUpdateConfig(
    val enableAppUpdate: Boolean? = null,
    val gracePeriod: Int? = null
)
