package com.obnerex.community.activity

import com.obnerex.community.TestHost
import com.obnerex.community.ailtn.InternalBridgeJsInterface
import com.obnerex.community.webview.CommunityWebViewEngine
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Plays the site's page in the main screen's first tab, which Robolectric's WebView neither loads nor runs. */
class SitePage(private val host: TestHost, private val activity: CommunitiesWebviewActivity) {
    val webView: CommunityWebViewEngine get() = runBlocking { activity.nativeNavigationManager.first().engine }
    val bridge get() = shadowOf(webView).getJavascriptInterface("_NativeInternalBridge") as InternalBridgeJsInterface

    /** Waits for the app to load a page and starts it as the WebView would; returns its URL. */
    fun awaitLoad(): String {
        check(host.idleUntil { shadowOf(webView).lastLoadedUrl != null }) { "no page loaded" }
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks()
        host.idleUntil(2000) { false }
        println("DBG js=" + shadowOf(webView).lastEvaluatedJavascript?.take(200)?.replace("\n", " ") + " client=" + shadowOf(webView).webViewClient + " asset=" + runCatching { activity.assets.open("bridge-interface.js").available() })
        answer("_NativeBridge")
        return shadowOf(webView).lastLoadedUrl
    }

    /** Runs the app's latest script once it holds [text], without error. */
    fun answer(text: String) {
        check(host.idleUntil { shadowOf(webView).lastEvaluatedJavascript?.contains(text) == true }) { "no script with $text" }
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("null")
    }

    /** The page's start-up: its native navigation, its load, then the gater flags the app asks for. */
    fun bootstrap(nativeNavigationJson: String?) {
        bridge.webAppBootstrapDone(nativeNavigationJson)
        bridge.webAppPageLoadDone(false)
        answer("fetchGaterFlags")
        bridge.onGateFlagsFetchSuccess("{}")
    }
}
