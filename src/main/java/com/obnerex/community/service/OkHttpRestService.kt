package com.obnerex.community.service

import android.webkit.CookieManager
import com.obnerex.community.model.User
import com.salesforce.androidsdk.accounts.UserAccount
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * A network call made on behalf of the signed-in user of the active site.
 */
interface CallWithNetworkRequest {
    /**
     * Sends [request]; when it goes to the active site's host, it carries the WebView's cookies for
     * that URL (the session cookie among them) and the user's token. The caller closes the response.
     */
    suspend fun call(request: Request): Response
}

class OkHttpRestService(
    private val userManager: Lazy<UserManager>,
    private val siteService: SiteService,
    val client: OkHttpClient = OkHttpClient(),
) : CallWithNetworkRequest {

    override suspend fun call(request: Request): Response = withContext(Dispatchers.IO) {
        val builder = request.newBuilder()
        // Hosts compare exactly. Another host, or no active site, means the request goes out with
        // neither cookies nor token added.
        val siteHost = siteService.sites.active.value?.url?.toHttpUrlOrNull()?.host
        if (siteHost != null && siteHost == request.url.host) {
            // This replaces any Cookie header the caller set; a store with no cookies adds none.
            CookieManager.getInstance().getCookie(request.url.toString())?.let { builder.header("Cookie", it) }
            (userManager.value.user as? User.LoggedIn)?.let { UserAccount(it.bundle).authToken }?.let {
                builder.header("Authorization", "Bearer $it")
            }
        }
        // Runs synchronously on the IO pool; the caller must close the response.
        client.newCall(builder.build()).execute()
    }
}
