package com.obnerex.community.uri

import java.net.URI

/**
 * Where a URL that the WebView is about to load should be shown.
 */
sealed class Location2 {
    /** A sign-in or session page (front door, login, SSO). */
    data object FrontDoor : Location2()

    /** A location decided by the app configuration's URL rules or by the site itself. */
    sealed class Managed : Location2() {
        abstract val url: URI

        data class WithinApp(override val url: URI) : Managed()
        data class Logout(override val url: URI) : Managed()
        /** Not a web page (mailto:, tel:, ...): handed to whatever app handles it. */
        data class External(override val url: URI) : Managed()
        data class ExternalBrowser(override val url: URI) : Managed()
        data class InAppBrowser(override val url: URI) : Managed()
        /** Opened in the shared-cookie screen, which carries the session cookies along. */
        data class SharedCookie(override val url: URI) : Managed()
    }
}
