package com.obnerex.community.featureflags

/**
 * One flag as listed to the app and the developer screen: its key and its current value.
 */
data class FeatureFlag(val name: String, val isEnabled: Boolean)
