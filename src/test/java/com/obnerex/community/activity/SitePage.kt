package com.obnerex.community.activity

import android.view.View
import com.google.android.material.snackbar.SnackbarContentLayout
import com.obnerex.community.TestHost
import com.obnerex.community.ailtn.InternalBridgeJsInterface
import com.obnerex.community.webview.CommunityWebViewEngine
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Plays the site's page in the main screen's first tab, which Robolectric's WebView neither loads nor runs. */
class SitePage(private val host: TestHost, private val activity: CommunitiesWebviewActivity) {
    /**
     * first() suspends, so the engine is read with runBlocking on the test thread.
     */
    val webView: CommunityWebViewEngine get() = runBlocking { activity.nativeNavigationManager.first().engine }
    val bridge get() = shadowOf(webView).getJavascriptInterface("_NativeInternalBridge") as InternalBridgeJsInterface

    /** Waits for the app to load a page and starts it as the WebView would; returns its URL. */
    fun awaitLoad(): String {
        check(host.idleUntil { shadowOf(webView).lastLoadedUrl != null }) { "no page loaded" }
        val url = shadowOf(webView).lastLoadedUrl
        // Calls follow a WebView's order: page started, the app's bridge script, page finished.
        shadowOf(webView).webViewClient.onPageStarted(webView, url, null)
        host.ran(webView, "_NativeBridge")
        shadowOf(webView).webViewClient.onPageFinished(webView, url)
        return url
    }

    /** The page's start-up: its native navigation, its load, then the gater flags the app asks for. */
    fun bootstrap(nativeNavigationJson: String?) {
        // Bootstrap comes before page-load-done; the app asks for gater flags only after both.
        bridge.webAppBootstrapDone(nativeNavigationJson)
        bridge.webAppPageLoadDone(false)
        host.ran(webView, "fetchGaterFlags")
        // An empty object answers the request with no flags.
        bridge.onGateFlagsFetchSuccess("{}")
    }

    /** The bars on screen: their message, and after " | " their action when they have one. */
    val bars: List<String> get() = snackbars().map { bar ->
        bar.messageView.text.toString() + (if (bar.actionView.visibility == View.VISIBLE) " | " + bar.actionView.text else "")
    }

    /**
     * Matches the message exactly and throws NoSuchElementException when no bar shows it.
     */
    fun tapAction(message: String) = snackbars().first { it.messageView.text == message }.actionView.performClick()

    /**
     * Finds every snackbar in the coordinator, whether shown by the splash or by a UX check.
     */
    private fun snackbars() = TestHost.views(activity.binding.coordinator).filterIsInstance<SnackbarContentLayout>()
}
