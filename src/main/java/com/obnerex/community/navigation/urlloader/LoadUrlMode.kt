package com.obnerex.community.navigation.urlloader

import java.net.URI

/**
 * Which page a tab loads, relative to its own location.
 */
sealed class LoadUrlMode {
    /** The given URL, whatever was loaded before. */
    data class Force(val url: URI) : LoadUrlMode()

    /** The location through the front door when the user is signed in, so the session cookies are set. */
    object Frontdoor : LoadUrlMode()

    /** The location, only when nothing was loaded yet. */
    object Location : LoadUrlMode()

    /** The location, whatever was loaded before. */
    object ForceLocation : LoadUrlMode()

    /** The location, unless the tab already shows it. */
    object Home : LoadUrlMode()
}
