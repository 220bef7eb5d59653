package com.obnerex.community.service

import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.salesforce.androidsdk.app.SalesforceSDKManager

/**
 * Gets a new access token for the signed-in user from the login server, through the user's REST
 * client, which stores it with the account.
 */
internal class TokenRefreshServiceImpl(private val sdkManager: SalesforceSDKManager) {

    /**
     * Blocks while the login server answers. A failed refresh is marked and the old token kept,
     * so the caller goes on with the session it has.
     */
    fun refreshToken(markerScope: MarkerScope<GlobalMarker>) {
        // With no current user there is nothing to refresh, and no marker is set.
        val account = sdkManager.userAccountManager.currentUser ?: return
        try {
            sdkManager.clientManager.peekRestClient(account).refreshAccessToken()
        } catch (t: Throwable) {
            markerScope.markError(GlobalMarker.SessionRefreshFailed)
        }
    }
}
