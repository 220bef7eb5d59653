/*
 * Fetches the auth configuration published at a site's login host and keeps the last fetched value
 * in a state flow. update waits for the first non-null active site from SiteService, then calls
 * getMyDomainAuthConfig. That method builds the login URL, appends the well-known path, runs a
 * synchronous GET on the SDK's shared OkHttp client and parses a successful body. A failed request
 * yields null, and update stores that null too, replacing any earlier value.
 */
package com.obnerex.community.sdk

import android.text.TextUtils
import com.mobilecommunities.facade.extensions.toLogin
import com.obnerex.community.service.PlayPubLoggerService
import com.obnerex.community.service.SiteService
import com.salesforce.androidsdk.auth.HttpAccess
import com.salesforce.androidsdk.rest.RestResponse
import com.salesforce.androidsdk.util.AuthConfigUtil
import java.net.URI
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import okhttp3.Request

class AuthConfigUpdaterImpl(private val siteService: SiteService) : AuthConfigUpdater {
    private val FORWARD_SLASH = "/"
    private val MY_DOMAIN_AUTH_CONFIG_ENDPOINT = "/.well-known/auth-configuration"

    override val authConfig = MutableStateFlow<AuthConfigUtil.MyDomainAuthConfig?>(null)

    override suspend fun update(): AuthConfigUtil.MyDomainAuthConfig? {
        // Suspends until an active site exists; first() then stops collecting, so a later site
        // change needs another update call.
        val site = siteService.sites.active.filterNotNull().first()
        return getMyDomainAuthConfig(site.url, site.hasSlashS).also {
            authConfig.value = it
        }
    }

    override suspend fun getMyDomainAuthConfig(
        url: String,
        hasSlashS: Boolean
    ): AuthConfigUtil.MyDomainAuthConfig? {
        var loginUrl = URI(url).toLogin(hasSlashS).toString()
        var result: AuthConfigUtil.MyDomainAuthConfig?

        if (TextUtils.isEmpty(loginUrl)) {
            return null
        }

        if (loginUrl.endsWith(FORWARD_SLASH)) {
            loginUrl = loginUrl.substring(0, loginUrl.length - 1)
        }
        loginUrl += MY_DOMAIN_AUTH_CONFIG_ENDPOINT

        val request = Request.Builder()
            .url(loginUrl)
            .get()
            .build()

        try {
            // execute blocks the calling coroutine's thread until the response arrives or the call
            // fails.
            val response = HttpAccess.DEFAULT.okHttpClient.newCall(request)
                .execute()
            val statusCode = response.code

            if (response.isSuccessful) {
                result = AuthConfigUtil.MyDomainAuthConfig(RestResponse(response).asJSONObject())
            } else {
                PlayPubLoggerService.logger.e("Failed to fetch well known auth config request $statusCode $loginUrl")
                response.close()
                result = null
            }

        } catch (e: Exception) {
            PlayPubLoggerService.logger.e("Auth config request was not successful", e)
            result = null
        }

        return result
    }
}
