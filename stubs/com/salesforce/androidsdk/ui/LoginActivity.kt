// Stand-in for the maker's mobile SDK: the sign-in screen, a WebView showing the login server's authorize page.
package com.salesforce.androidsdk.ui

import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.salesforce.androidsdk.R
import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.app.SalesforceSDKManager
import com.salesforce.androidsdk.rest.ClientManager

open class LoginActivity : AppCompatActivity(), OAuthWebviewHelper.OAuthWebviewHelperEvents {

    private var webviewHelper: OAuthWebviewHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sdk = SalesforceSDKManager.getInstance()
        setContentView(R.layout.sf__login)
        sdk.setViewNavigationVisibility(this)
        // The options come with the intent that started the login, else from the SDK
        val options = intent.extras?.let { ClientManager.LoginOptions.fromBundle(it) } ?: sdk.loginOptions
        val webView = requireViewById<WebView>(R.id.sf__oauth_webview)
        webviewHelper = getOAuthWebviewHelper(this, options, webView, savedInstanceState).also { it.loadLoginPage() }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webviewHelper?.saveState(outState)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish(null)
        return true
    }

    open fun getOAuthWebviewHelper(
        callback: OAuthWebviewHelper.OAuthWebviewHelperEvents,
        loginOptions: ClientManager.LoginOptions,
        webView: WebView,
        savedInstanceState: Bundle?,
    ): OAuthWebviewHelper = OAuthWebviewHelper(this, callback, loginOptions, webView, savedInstanceState)

    /** The title names the server the user signs in to. */
    override fun loadingLoginPage(loginUrl: String) {
        title = Uri.parse(loginUrl).host
    }

    override fun finish(userAccount: UserAccount?) {
        setResult(if (userAccount != null) RESULT_OK else RESULT_CANCELED)
        finish()
    }
}
