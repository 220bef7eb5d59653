package com.obnerex.community.webview

import com.obnerex.community.activity.CommunitiesLoginActivity
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.sharedcookie.startSharedCookieActivity
import com.obnerex.community.uri.Location2
import com.obnerex.community.uri.WEBVIEW_SCHEMES
import com.obnerex.community.uri.uriOrNull

/**
 * Decides which URLs leave the login WebView, and opens them where they go: links that are not web
 * pages (mail, phone, app stores, ...) and pages that the app configuration's URL rules open
 * outside the app. Other pages stay, since a sign-in may pass through other hosts (identity
 * providers), and so does the OAuth callback, which the SDK's client completes.
 */
class OverrideLoginUrlLoadingManager(private val activity: CommunitiesLoginActivity) {

    /**
     * Returns true when the URL was opened elsewhere and the WebView must not load it. Returns
     * false to let the WebView load it.
     */
    fun shouldOverrideUrlLoading(url: String): Boolean {
        // A URL that cannot be parsed, or one without a scheme, stays in the WebView.
        val uri = url.uriOrNull() ?: return false
        val scheme = uri.scheme?.lowercase() ?: return false
        // This check runs before the URL rules, so no pattern can send the OAuth callback out of
        // the login WebView.
        if (url.startsWith(GlobalServices.sdkManager().getLoginOptions().oauthCallbackUrl)) return false
        val location = GlobalServices.managedUrlManager.match(uri)
        when {
            location is Location2.Managed.External -> activity.customTabsManager.show(location)
            location is Location2.Managed.ExternalBrowser -> activity.customTabsManager.show(location)
            location is Location2.Managed.InAppBrowser -> activity.customTabsManager.show(location)
            location is Location2.Managed.SharedCookie -> activity.startSharedCookieActivity(location)
            // This is reached only when no URL rule matched. Any scheme the WebView does not load
            // still goes out as External.
            scheme !in WEBVIEW_SCHEMES -> activity.customTabsManager.show(Location2.Managed.External(uri))
            else -> return false
        }
        return true
    }
}
