package com.obnerex.community.uri

import com.obnerex.community.sdk.CurrentCommunityUrlManager
import com.salesforce.androidsdk.util.AuthConfigUtil
import java.net.URI
import kotlinx.coroutines.flow.StateFlow

/**
 * Sign-in pages go to the front door; then the URL rules of the app configuration decide; a link
 * no rule covers stays in the app when it is on the active site's host.
 */
class MatchLocationManagerImpl(
    private val managedUrlManager: ManagedUrlManagerImpl,
    private val currentCommunityUrl: StateFlow<URI?> = CurrentCommunityUrlManager.currentCommunityUrl,
) : MatchLocation2 {

    override fun match(url: URI, authConfig: AuthConfigUtil.MyDomainAuthConfig?): Location2 {
        if (url.isFrontDoor() || isSsoUrl(url.toString(), authConfig)) return Location2.FrontDoor
        managedUrlManager.match(url)?.let { return it }
        return when (url.scheme?.lowercase()) {
            "http", "https" ->
                if (url.host.equals(currentCommunityUrl.value?.host, ignoreCase = true)) {
                    Location2.Managed.WithinApp(url)
                } else {
                    Location2.Managed.ExternalBrowser(url)
                }
            // Page content such as about:blank loads in the WebView itself.
            null, in WEBVIEW_SCHEMES -> Location2.Managed.WithinApp(url)
            else -> Location2.Managed.External(url)
        }
    }

    private fun URI.isFrontDoor(): Boolean {
        val path = path.orEmpty()
        return path.endsWith(FRONT_DOOR_PATH) || path.contains(MOBILE_AUTH_REDIRECT_PATH) ||
            LOGIN_PATH.matches(path)
    }

    private companion object {
        const val FRONT_DOOR_PATH = "/secur/frontdoor.jsp"
        const val MOBILE_AUTH_REDIRECT_PATH = "/services/identity/mobileauthredirect"
        val LOGIN_PATH = Regex(".*/login/?")
    }
}
