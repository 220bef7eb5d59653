package com.obnerex.community.navigation

/**
 * The main screen's tabs as the rest of the app sees them.
 */
interface NavigationPosition {
    /** The tab on screen, null before the first tab exists. */
    suspend fun current(): CommunityWebViewFragment?

    /** The first tab, the one for the active site; suspends until it exists. */
    suspend fun first(): CommunityWebViewFragment
}
