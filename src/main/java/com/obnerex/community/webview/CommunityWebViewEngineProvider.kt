package com.obnerex.community.webview

import android.webkit.WebView
import com.obnerex.community.javascript.JavascriptEvaluator

/**
 * A set-up community WebView: the view itself, what evaluates scripts in it, and its settings.
 */
interface CommunityWebViewEngineProvider : WebViewSettings {
    val webView: WebView
    val JSEvaluator: JavascriptEvaluator
}
