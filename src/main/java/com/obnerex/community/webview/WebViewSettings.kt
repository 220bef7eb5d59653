/*
 * Provides the components a hybrid WebView needs and a default setup routine that wires them onto
 * a WebView. setup installs the given clients, sets view-level and settings-level options, fixes
 * the renderer priority, then composes the user agent. The composed user agent is passed to
 * WebkitManager so it can record the engine's major version. setup returns the same settings
 * object so calls can be chained.
 */
package com.obnerex.community.webview

import android.view.View
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebView.RENDERER_PRIORITY_BOUND
import android.webkit.WebViewClient
import com.obnerex.community.ailtn.InternalBridgeJsInterface
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.bridge.BridgeJsInterface
import com.obnerex.community.bridge.BridgePromiseManager
import com.obnerex.community.scopes.AppScope
import com.obnerex.community.uri.urlloader.AuthRequiredCallback
import kotlinx.coroutines.launch

interface WebViewSettings {
    val webviewClient: AuthRequiredCallback
    val webChromeClient: FileChooserProvider
    val internalBridgeJsInterface: InternalBridgeJsInterface
    val bridgeJsInterface: BridgeJsInterface
    val bridgePromiseManager: BridgePromiseManager
    val promiseJsInterface: PromiseJsInterface
    val jsInterfaceManager: JsInterfaceManager

    fun addDownloadListener(downloadListener: DownloadListener)

    fun setup(
        webView: WebView, chrome: WebChromeClient, client: WebViewClient, webkitManager: WebkitManager
    ): WebViewSettings {
        webView.webViewClient = client
        webView.webChromeClient = chrome

        webView.run {
            filterTouchesWhenObscured = true
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
            WebView.setWebContentsDebuggingEnabled(false)
            // This runs as a coroutine on AppScope, so third-party cookies may not yet be enabled
            // when setup returns.
            AppScope.launch { CookieManager.getInstance().setAcceptThirdPartyCookies(this@run, true) }
        }

        webView.settings.run {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            setSupportMultipleWindows(false)
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            offscreenPreRaster = false
        }

        // With waivedWhenNotVisible set to false, the bound priority is kept even while the
        // WebView is hidden.
        webView.setRendererPriorityPolicy(RENDERER_PRIORITY_BOUND, false)

        webView.settings.run {
            // The right-hand userAgentString is still the WebView's default, so the result is the
            // SDK agent, the marker, the default agent and the container token, in that order.
            userAgentString = GlobalServices.sdkManager().getUserAgent() +
                " HybridRemote" +
                " " + userAgentString + " CommunityHybridContainer/13.010"
            // The new string still holds the default agent's Chrome token, which WebkitManager
            // parses.
            webkitManager.setVersionFromUserAgent(userAgentString)
        }
        return this
    }
}
