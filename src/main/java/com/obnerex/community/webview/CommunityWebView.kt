package com.obnerex.community.webview

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import com.obnerex.community.javascript.JavascriptEvaluator
import com.obnerex.community.uri.urlloader.AuthRequiredCallback

/**
 * The WebView the community pages show in, with a loading bar along its top edge.
 */
abstract class CommunityWebView(context: Context) : WebView(context), WebViewSettings, JavascriptEvaluator {

    private val loadingIndicator = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
        isIndeterminate = true
        visibility = View.GONE
    }

    init {
        addView(loadingIndicator, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /**
     * [jsEvaluator] is the view being set up, which also runs the page's scripts; the clients take
     * effect here. Its erased signature is that of [WebViewSettings.setup], hence the JVM name.
     */
    @JvmName("setupEngine")
    fun <E, C> setup(
        jsEvaluator: E,
        webChromeClient: WebChromeClient,
        authRequiredCallback: C,
        webkitManager: WebkitManager,
    ): WebViewSettings where E : WebView, E : JavascriptEvaluator, C : WebViewClient, C : AuthRequiredCallback =
        setup(webView = jsEvaluator, chrome = webChromeClient, client = authRequiredCallback, webkitManager = webkitManager)

    /**
     * Suspends until the page reports that the user can work with it.
     */
    suspend fun awaitVisuallyReady(webViewSettings: WebViewSettings) {
        webViewSettings.internalBridgeJsInterface.awaitVisuallyReady()
    }

    // Callers may be on any thread; the view changes on its own.
    fun showLoadingIndicator() {
        post { loadingIndicator.visibility = View.VISIBLE }
    }

    fun hideLoadingIndicator() {
        post { loadingIndicator.visibility = View.GONE }
    }
}
