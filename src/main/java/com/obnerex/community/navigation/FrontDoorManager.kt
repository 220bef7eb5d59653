package com.obnerex.community.navigation

import com.obnerex.community.model.AuthState
import com.obnerex.community.service.UserManager
import java.net.URI

/**
 * Sends a signed-in user's first page through the site's front door, which sets the session
 * cookies in the web view and then redirects to the page.
 */
class FrontDoorManager(private val userManager: UserManager) {

    /**
     * Only IsLoggedIn goes through the front door. Signed out or logging out, the page loads as it
     * is.
     */
    suspend fun frontDoorIfNeeded(location: URI): URI =
        if (userManager.authState == AuthState.IsLoggedIn) {
            URI(userManager.getFrontdoorUrl(location.toString()))
        } else {
            location
        }
}
