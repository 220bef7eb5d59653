package com.obnerex.community.navigation

/**
 * Lets a caller reload the first tab without knowing how tabs load their pages.
 */
interface UiLoader {
    /** Loads the first tab's page again. */
    fun refreshFirstTab()
}
