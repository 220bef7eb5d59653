package com.obnerex.community.webview

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.uri.Location2
import com.obnerex.community.uri.uriOrNull

/**
 * Decides which URLs leave the login WebView: links that are not web pages (mail, phone, app
 * stores, ...) and pages that the app configuration's URL rules open outside the app. Other pages
 * stay, since a sign-in may pass through other hosts (identity providers), and so does the OAuth
 * callback, which the SDK's client completes.
 */
class OverrideLoginUrlLoadingManager(private val activity: Activity) {

    fun shouldOverrideUrlLoading(url: String): Boolean {
        val uri = url.uriOrNull() ?: return false
        val scheme = uri.scheme?.lowercase() ?: return false
        if (url.startsWith(GlobalServices.sdkManager().getLoginOptions().oauthCallbackUrl)) return false
        val leaves = scheme !in WEB_SCHEMES || when (GlobalServices.managedUrlManager.match(uri)) {
            is Location2.Managed.External, is Location2.Managed.ExternalBrowser,
            is Location2.Managed.InAppBrowser, is Location2.Managed.SharedCookie -> true
            else -> false
        }
        if (leaves) {
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: ActivityNotFoundException) {
                GlobalServices.logger.w("No app opens this link from the login page: $url")
            }
        }
        return leaves
    }

    private companion object {
        val WEB_SCHEMES = setOf("http", "https", "about", "data", "blob", "javascript")
    }
}
