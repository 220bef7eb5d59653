package com.obnerex.community.faultcheck

sealed class NavigationMemoryResult {
    /** No JSON is known for the current site, so it must be fetched and remembered. */
    data object ShouldRemember : NavigationMemoryResult()
    /**
     * The JSON already known for the current site, used instead of fetching it again.
     */
    data class Remembered(val nativeNavJson: String) : NavigationMemoryResult()
}
