// Stand-in for the maker's mobile SDK: the OAuth calls to the login server and their results.
package com.salesforce.androidsdk.auth

import java.net.URI
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

object OAuth2 {

    enum class LogoutReason {
        CORRUPT_STATE, USER_LOGOUT, TOKEN_EXPIRED, SSDK_LOGOUT_POLICY, TIMEOUT, UNEXPECTED, UNEXPECTED_RESPONSE,
        UNKNOWN, REFRESH_TOKEN_ROTATED,
    }

    class OAuthFailedException(val httpStatusCode: Int, val error: String?, description: String?) :
        Exception("$httpStatusCode $error: $description")

    /**
     * The tokens and ids of a sign-in or a refresh, read from the callback URL's parameters or the
     * token endpoint's answer; the values under [additionalOauthKeys] are kept for the account.
     */
    class TokenEndpointResponse(params: Map<String, String>, additionalOauthKeys: List<String>) {
        val authToken = params["access_token"]
        val refreshToken = params["refresh_token"]
        val instanceUrl = params["instance_url"]
        val idUrl = params["id"]
        val communityId = params["sfdc_community_id"]
        val communityUrl = params["sfdc_community_url"]

        // The identity URL ends in /id/<org id>/<user id>
        val orgId = idUrl?.split('/')?.dropLast(1)?.lastOrNull()
        val userId = idUrl?.substringAfterLast('/')
        val additionalOauthValues = additionalOauthKeys.mapNotNull { k -> params[k]?.let { k to it } }.toMap()
    }

    @JvmStatic
    fun refreshAuthToken(
        httpAccessor: HttpAccess,
        loginServer: URI,
        clientId: String,
        refreshToken: String,
        additionalOauthKeys: List<String>,
    ): TokenEndpointResponse {
        val form = mapOf("grant_type" to "refresh_token", "client_id" to clientId, "refresh_token" to refreshToken)
        val json = post(httpAccessor, loginServer, "token", form)
        return TokenEndpointResponse(json.keys().asSequence().associateWith { json.getString(it) }, additionalOauthKeys)
    }

    @JvmStatic
    fun revokeRefreshToken(httpAccessor: HttpAccess, loginServer: URI, refreshToken: String) {
        post(httpAccessor, loginServer, "revoke", mapOf("token" to refreshToken))
    }

    /** The user's identity (username, email, names, custom attributes) from the identity URL. */
    @JvmStatic
    fun callIdentityService(httpAccessor: HttpAccess, idUrl: String, authToken: String): JSONObject =
        execute(httpAccessor, Request.Builder().url(idUrl).header("Authorization", "Bearer $authToken").build())

    private fun post(httpAccessor: HttpAccess, loginServer: URI, endpoint: String, form: Map<String, String>): JSONObject {
        val body = FormBody.Builder().apply { form.forEach { (k, v) -> add(k, v) } }.build()
        val url = loginServer.toString().trimEnd('/') + "/services/oauth2/$endpoint"
        return execute(httpAccessor, Request.Builder().url(url).post(body).build())
    }

    private fun execute(httpAccessor: HttpAccess, request: Request): JSONObject =
        httpAccessor.okHttpClient.newCall(request).execute().use { response ->
            val json = runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrElse { JSONObject() }
            if (!response.isSuccessful) {
                throw OAuthFailedException(response.code, json.optString("error"), json.optString("error_description"))
            }
            json
        }
}
