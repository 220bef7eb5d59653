package com.obnerex.community.webview

import com.obnerex.community.uri.Location2
import com.obnerex.community.uri.MatchLocation2
import com.obnerex.community.uri.uriOrNull
import com.salesforce.androidsdk.util.AuthConfigUtil

/**
 * What the main WebView does with a URL it is about to load.
 */
sealed class OverrideUrlLoadingAction {
    /** The URL could not be read. */
    data object ShowErrorToast : OverrideUrlLoadingAction()
    /**
     * Holds the matched location. A null or unparsable URL never gets here; it gives
     * ShowErrorToast instead.
     */
    data class ShowLocation(val location: Location2) : OverrideUrlLoadingAction()
}

/**
 * The app configuration's URL rules and the site's sign-in settings decide where [url] is shown.
 */
internal fun getOverrideUrlLoadingAction(
    url: String?,
    authConfig: AuthConfigUtil.MyDomainAuthConfig?,
): OverrideUrlLoadingAction =
    url.uriOrNull()
        ?.let { OverrideUrlLoadingAction.ShowLocation(MatchLocation2.match(it, authConfig)) }
        ?: OverrideUrlLoadingAction.ShowErrorToast
