package com.obnerex.community.service

import android.webkit.CookieManager
import com.obnerex.community.app.GlobalServices
import com.salesforce.androidsdk.accounts.UserAccount
import okhttp3.Request

/**
 * Opens the site through its front door with this account's session, and keeps the cookies the
 * front door answers with in the WebView's cookie store for [url].
 */
internal suspend fun UserAccount.frontdoorFallback(url: String) {
    val frontdoorUrl = GlobalServices.userManager.getFrontdoorUrl(url)
    // Redirects are not followed, so the cookies read are the front door's own answer, not those
    // of the page it sends to.
    val client = GlobalServices.okHttpRestService.client.newBuilder().followRedirects(false).build()
    client.newCall(Request.Builder().url(frontdoorUrl).build()).execute().use { response ->
        val cookieManager = CookieManager.getInstance()
        response.headers("Set-Cookie").forEach { cookieManager.setCookie(url, it) }
        // Flushed so the stored cookies persist.
        cookieManager.flush()
        GlobalServices.logger.i("Frontdoor fallback for $communityUrl answered ${response.code}")
    }
}
