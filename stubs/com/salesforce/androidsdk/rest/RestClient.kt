// Stand-in for the maker's mobile SDK: the REST client of a user (or of a guest), over OkHttp.
package com.salesforce.androidsdk.rest

import com.salesforce.androidsdk.app.SalesforceSDKManager
import com.salesforce.androidsdk.auth.HttpAccess
import java.net.URI
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import org.json.JSONObject

/**
 * Requests without their own Authorization header carry the user's access token; on a 401 the
 * token is refreshed once and the request repeated.
 */
class RestClient(
    val clientInfo: ClientInfo?,
    authToken: String?,
    private val tokenRefresher: (() -> String?)?,
) {
    data class ClientInfo(val instanceUrl: URI, val loginUrl: URI, val communityUrl: URI?) {

        /** A path resolves under the community URL (or else the instance URL), keeping that URL's own path. */
        fun resolveUrl(path: String): URI =
            if (path.startsWith("http")) URI(path)
            else URI((communityUrl ?: instanceUrl).toString().trimEnd('/') + "/" + path.trimStart('/'))
    }

    @Volatile
    var authToken: String? = authToken
        internal set

    private val okHttpClient = HttpAccess.DEFAULT.okHttpClient.newBuilder().addInterceptor(::authorize).build()

    val okHttpClientBuilder: OkHttpClient.Builder get() = okHttpClient.newBuilder()

    /** The session, for the pages that make their own API calls. */
    val jsonCredentials: JSONObject
        get() = JSONObject()
            .put("accessToken", authToken)
            .put("instanceUrl", clientInfo?.instanceUrl?.toString())
            .put("loginUrl", clientInfo?.loginUrl?.toString())
            .put("communityUrl", clientInfo?.communityUrl?.toString())
            .put("userAgent", SalesforceSDKManager.getInstance().getUserAgent())

    /** Gets and keeps a new access token; null for a guest. Throws when the login server refuses. */
    fun refreshAccessToken(): String? = tokenRefresher?.invoke()?.also { authToken = it }

    private fun authorize(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val token = authToken
        if (request.header(AUTHORIZATION) != null || token == null) return chain.proceed(request)
        val response = chain.proceed(request.newBuilder().header(AUTHORIZATION, "Bearer $token").build())
        if (response.code != 401) return response
        val newToken = runCatching { refreshAccessToken() }.getOrNull() ?: return response
        response.close()
        return chain.proceed(request.newBuilder().header(AUTHORIZATION, "Bearer $newToken").build())
    }

    private companion object {
        const val AUTHORIZATION = "Authorization"
    }
}
