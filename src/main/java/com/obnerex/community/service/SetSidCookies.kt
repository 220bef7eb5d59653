/*
 * Builds sid-related cookies for the community URL and for navigation menu items on the same
 * domain, then writes them into the WebView cookie store. setSidCookies returns false without
 * writing anything when the token or community URL is null, or when no cookie results. Otherwise
 * setCookiesInWebView deduplicates the list, sets each cookie through awaitSetCookie, flushes, and
 * reports true only if every set succeeded. setSidCookiesForUri is the builder that both paths
 * share.
 */
package com.obnerex.community.service

import android.webkit.CookieManager

import androidx.annotation.VisibleForTesting

import com.obnerex.community.app.GlobalServices
import com.obnerex.community.data.Logger
import com.obnerex.community.navigation.getParsedNativeNavigationJson
import com.obnerex.community.uri.domain
import com.obnerex.community.uri.toURI

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay

/**
 * Sets the auth token as the "sid" cookie in various places so it can be used for authenticated web calls to the server.
 */
suspend fun setSidCookies(
    userAccount: ReducedUserAccount,
    logger: Logger = GlobalServices.logger,
    cookieManager: CookieManager = CookieManager.getInstance(),
): Boolean {
    val authToken = userAccount.authToken
    if (authToken == null) {
        logger.i("Not setting sid cookies: auth token is null.")
        return false
    }

    val communityUrl = userAccount.communityUrl
    if (communityUrl == null) {
        logger.i("Not setting sid cookies: communityUrl is null.")
        return false
    }

    logger.i("About to set sid cookies.")
    val cookieList = mutableListOf<SetCookie>()

    // Set the sid cookies for the community url
    cookieList += setSidCookiesForUri(userAccount, communityUrl)

    // For each Nav item with our community domain, set the sid cookies for that item's url
    cookieList += addCookiesForNaviItems(userAccount)

    // There is no reason to continue if there are no cookies to set.
    if (cookieList.isEmpty()) {
        logger.i("Not setting sid cookies: there are no cookies to set.")
        return false
    }

    return setCookiesInWebView(cookieList, logger, cookieManager)
}

@VisibleForTesting
suspend fun setCookiesInWebView(
    cookieList: List<SetCookie>,
    logger: Logger = GlobalServices.logger,
    cookieManager: CookieManager,
    dispatcher: CoroutineDispatcher = Dispatchers.Main,
): Boolean {
    // distinct drops duplicates as SetCookie's equality defines them, so a cookie that appears in
    // both the community list and a menu-item list is set once; a failed set does not stop the
    // remaining ones.
    val results: List<Boolean> = cookieList.distinct().map { cookie ->
        cookieManager.awaitSetCookie(cookie.url, "${cookie.key}=${cookie.value}", dispatcher = dispatcher).also { result ->
            logger.i("${if (result) "Set" else "Failed to set"} cookie ${cookie.key} for ${cookie.url}")
        }
    }

    // all would give true for an empty list, but setSidCookies returns before calling here with no
    // cookies.
    val cookiesPlanted = results.all { it }

    // Flush runs even when some set failed, so the cookies that did succeed are still persisted.
    cookieManager.flush()

    // Short pause after flushing before reporting the result.
    delay(20)

    return cookiesPlanted
}

fun addCookiesForNaviItems(userAccount: ReducedUserAccount): List<SetCookie> {
    val cookieList = mutableListOf<SetCookie>()

    val communityUrl = userAccount.communityUrl ?: return cookieList
    val json = getParsedNativeNavigationJson() ?: return cookieList

    for (item in json.menuItems) {
        // Items whose target URL yields no domain are skipped, and a throw while comparing against
        // the community URL is only logged before the loop moves on.
        val domain = domain(item.targetUrl) ?: continue
        try {
            if (domain == domain(communityUrl.toURI())) {
                cookieList += setSidCookiesForUri(userAccount, item.targetUrl.toString())
            }
        } catch (e: Throwable) {
            GlobalServices.logger.i("Error adding a cookie")
        }
    }

    return cookieList
}

fun setSidCookiesForUri(userAccount: ReducedUserAccount, url: String): List<SetCookie> {
    val cookieList = mutableListOf<SetCookie>()

    val authToken = userAccount.authToken ?: return cookieList

    // Example: with no sidCookieName entry and a non-null host, this yields sid for both url and
    // host, plus a url and host pair for each of the three optional values present, so up to eight
    // cookies.
    val sidCookieName = userAccount.additionalOauthValues["sidCookieName"] ?: "sid"
    cookieList += SetCookie(url, sidCookieName, authToken)
    userAccount.host?.let { host -> cookieList += SetCookie(host, sidCookieName, authToken) }

    userAccount.additionalOauthValues["cookie-clientSrc"]?.let {
        cookieList += SetCookie(url, "clientSrc", it)
        userAccount.host?.let { host -> cookieList += SetCookie(host, "clientSrc", it) }
    }

    userAccount.additionalOauthValues["cookie-sid_Client"]?.let {
        cookieList += SetCookie(url, "sid_Client", it)
        userAccount.host?.let { host -> cookieList += SetCookie(host, "sid_Client", it) }
    }

    // Unlike the two values above, this value is looked up under the same key as the cookie name
    // it sets, with no cookie- prefix.
    userAccount.additionalOauthValues["__Secure-has-sid"]?.let {
        cookieList += SetCookie(url, "__Secure-has-sid", it)
        userAccount.host?.let { host -> cookieList += SetCookie(host, "__Secure-has-sid", it) }
    }

    return cookieList
}
