// Stand-in for the maker's mobile SDK: runs the OAuth user-agent flow in the login WebView and signs the user in.
package com.salesforce.androidsdk.ui

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.app.SalesforceSDKManager
import com.salesforce.androidsdk.auth.HttpAccess
import com.salesforce.androidsdk.auth.OAuth2
import com.salesforce.androidsdk.rest.ClientManager
import kotlin.concurrent.thread
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Loads the selected login server's authorize page; when the WebView is sent to the callback URL,
 * its token values sign the user in.
 */
open class OAuthWebviewHelper(
    private val activity: Activity,
    private val callback: OAuthWebviewHelperEvents,
    private val loginOptions: ClientManager.LoginOptions,
    private val webView: WebView,
    private val savedInstanceState: Bundle?,
) {
    interface OAuthWebviewHelperEvents {
        fun loadingLoginPage(loginUrl: String)
        fun finish(userAccount: UserAccount?)
    }

    /** The server whose authorize page is shown; the new account belongs to it. */
    private var loginServer: String? = null

    /** Called once the helper is made (and configured by its creator): a restored page is kept. */
    fun loadLoginPage() {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = makeWebViewClient()
        webView.webChromeClient = makeWebChromeClient()
        if (savedInstanceState != null && webView.restoreState(savedInstanceState) != null) {
            loginServer = savedInstanceState.getString(LOGIN_SERVER)
        } else {
            loadAuthorizationPage()
        }
    }

    fun saveState(outState: Bundle) {
        webView.saveState(outState)
        outState.putString(LOGIN_SERVER, loginServer)
    }

    open fun clearCookies() {
        CookieManager.getInstance().removeAllCookies(null)
    }

    open fun makeWebChromeClient(): WebChromeClient = WebChromeClient()

    open fun makeWebViewClient(): AuthWebViewClient = AuthWebViewClient()

    private fun loadAuthorizationPage() {
        clearCookies()
        val server = SalesforceSDKManager.getInstance().loginServerManager.selectedLoginServer?.url
            ?: return callback.finish(null)
        loginServer = server
        val url = (server.trimEnd('/') + "/services/oauth2/authorize").toHttpUrl().newBuilder()
            .addQueryParameter("display", "touch")
            .addQueryParameter("response_type", "token")
            .addQueryParameter("client_id", loginOptions.oauthClientId)
            .addQueryParameter("redirect_uri", loginOptions.oauthCallbackUrl)
            .addQueryParameter("scope", loginOptions.oauthScopes.joinToString(" "))
            .apply { loginOptions.additionalParameters?.forEach { (k, v) -> addQueryParameter(k, v) } }
            .build().toString()
        callback.loadingLoginPage(url)
        webView.loadUrl(url)
    }

    /**
     * Fetches the user's identity (names, email, admin settings) in the background, then stores the
     * account as the current user, asks for biometric unlock where the org wants it, and finishes the activity with it.
     */
    open fun onAuthFlowComplete(tr: OAuth2.TokenEndpointResponse, nativeLogin: Boolean) {
        val sdk = SalesforceSDKManager.getInstance()
        val account = UserAccount(tr.authToken, tr.refreshToken, loginServer, tr.idUrl, tr.instanceUrl, tr.orgId, tr.userId,
            null, tr.communityId, tr.communityUrl, null, null, tr.additionalOauthValues)
        thread {
            val id = if (tr.idUrl == null || tr.authToken == null) null
            else runCatching { OAuth2.callIdentityService(HttpAccess.DEFAULT, tr.idUrl, tr.authToken) }.getOrNull()
            val user = id?.let {
                account.copy(
                    username = it.optString("username").ifEmpty { null },
                    email = it.optString("email").ifEmpty { null },
                    displayName = it.optString("display_name").ifEmpty { null },
                )
            } ?: account
            id?.optJSONObject("custom_attributes")?.let { a ->
                sdk.adminSettingsManager.setPrefs(a.keys().asSequence().associateWith { a.getString(it) }, user)
            }
            activity.runOnUiThread {
                sdk.userAccountManager.switchToUser(user)
                sdk.biometricAuthenticationManager.onSignedIn(user, activity.application)
                callback.finish(user)
            }
        }
    }

    open inner class AuthWebViewClient : WebViewClient() {

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) = onUrl(request.url.toString())

        @Deprecated("Deprecated in Java")
        override fun shouldOverrideUrlLoading(view: WebView, url: String) = onUrl(url)

        /** True for the callback URL, whose values (in the fragment, or else the query) end the flow. */
        private fun onUrl(url: String): Boolean {
            if (!url.startsWith(loginOptions.oauthCallbackUrl)) return false
            val uri = Uri.parse(url)
            val values = Uri.parse("x://x/?" + (uri.encodedFragment ?: uri.encodedQuery.orEmpty()))
            val params = values.queryParameterNames.associateWith { values.getQueryParameter(it).orEmpty() }
            val error = params["error"]
            if (error != null) {
                // A refused sign-in shows why and starts over
                Toast.makeText(activity, params["error_description"] ?: error, Toast.LENGTH_LONG).show()
                loadAuthorizationPage()
            } else {
                onAuthFlowComplete(OAuth2.TokenEndpointResponse(params, SalesforceSDKManager.getInstance().additionalOauthKeys), false)
            }
            return true
        }
    }

    private companion object {
        const val LOGIN_SERVER = "sf__login_server"
    }
}
