package com.obnerex.community.bridge

import android.webkit.WebView
import com.obnerex.community.TestHost
import com.obnerex.community.TestHost.Companion.webViews
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.ailtn.InternalBridgeJsInterface
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    @get:Rule val host = TestHost()

    @Test
    fun probe() {
        host.server.authProviders["Idp"] = "https://idp.example.com/sso/start"
        host.awaitStartup()
        val activity = Robolectric.buildActivity(CommunitiesWebviewActivity::class.java).setup().get()
        check(host.idleUntil { activity.webViews().any { shadowOf(it).lastLoadedUrl != null } })
        val webView = activity.webViews().first { shadowOf(it).lastLoadedUrl != null }
        var lastCb: Any? = null
        val t0 = System.currentTimeMillis()
        fun p(s: String) = println("PROBE ${System.currentTimeMillis() - t0} $s")
        p("loaded ${shadowOf(webView).lastLoadedUrl} authConfig=${activity.authConfig?.authConfig}")
        val client = shadowOf(webView).webViewClient
        client.onPageStarted(webView, shadowOf(webView).lastLoadedUrl, null)
        val internal = shadowOf(webView).getJavascriptInterface("_NativeInternalBridge") as InternalBridgeJsInterface
        internal.webAppBootstrapDone(null)
        internal.webAppPageLoadDone(false)
        host.idleUntil(1000) { false }
        p("after bootstrap eval=${shadowOf(webView).lastEvaluatedJavascript?.replace("\n"," ")?.take(300)}"); lastCb = shadowOf(webView).lastEvaluatedJavascriptCallback
        val bridge = shadowOf(webView).getJavascriptInterface("_NativeBridge") as BridgeJsInterface
        fun settle(): String? { host.idleUntil(3000) { shadowOf(webView).lastEvaluatedJavascriptCallback.let { it != null && it !== lastCb } }
            val js = shadowOf(webView).lastEvaluatedJavascript; lastCb = shadowOf(webView).lastEvaluatedJavascriptCallback; shadowOf(webView).lastEvaluatedJavascriptCallback?.onReceiveValue("null"); return js?.replace("\n", " ") }
        var pr = bridge.invokeNative("navigateToExternalURL", """{"url":"https://idp.example.com/sso/start?x=1"}""")
        p("sso id ${pr.id()} eval ${settle()} started ${shadowOf(activity).nextStartedActivity}")
        pr = bridge.invokeNative("navigateToExternalURL", """{"url":"${host.site}topics"}""")
        host.idleUntil(3000) { shadowOf(webView).lastLoadedUrl.endsWith("topics") }
        p("same id ${pr.id()} loaded ${shadowOf(webView).lastLoadedUrl}")
        client.onPageStarted(webView, shadowOf(webView).lastLoadedUrl, null)
        internal.webAppBootstrapDone(null)
        p("same eval ${settle()}")
        pr = bridge.invokeNative("downloadFile", """{"recordId":"069000000000001AAA"}""")
        p("dl eval ${settle()} toast ${ShadowToast.getTextOfLatestToast()}")
        pr = bridge.invokeNative("downloadFile", """{"url2":1}""")
        p("bad eval ${settle()}")
        pr = bridge.invokeNative("nope", """{}""")
        p("unknown eval ${settle()}")
        fun awaitJs(part: String): String? { host.idleUntil(5000) { shadowOf(webView).lastEvaluatedJavascript?.contains(part) == true }; return shadowOf(webView).lastEvaluatedJavascript?.replace("\n", " ") }
        com.obnerex.community.featureflags.GaterFlagsHandlerImpl.resetGaterFlagsFetchStatus()
        p("events before ${com.obnerex.community.app.GlobalServices.userManager.retrieveUnauthenticatedAnalyticsManager().eventStoreManager?.fetchAllEvents()?.size}")
        internal.webAppPageLoadDone(true)
        p("gater js ${awaitJs("fetchGaterFlags")}")
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("null")
        internal.onGateFlagsFetchSuccess("""{"EnhancedDownloads":true}""")
        val ail = awaitJs("sendAiltnEvents")
        p("ailtn js ${ail?.take(300)} ... ${ail?.takeLast(100)} flag=${com.obnerex.community.featureflags.LibraryFeatureFlagsService.featureFlags.getValue(com.obnerex.community.featureflags.FeatureFlagName.ENHANCED_DOWNLOADS)}")
        shadowOf(webView).lastEvaluatedJavascriptCallback?.onReceiveValue("null")
        val txn = ail?.let { Regex("'([0-9a-f-]{36})'").find(it)?.groupValues?.get(1) }
        internal.ailtnUploadComplete(txn)
        host.idleUntil(500) { false }
        p("events after ${com.obnerex.community.app.GlobalServices.userManager.retrieveUnauthenticatedAnalyticsManager().eventStoreManager?.fetchAllEvents()?.size}")
        val oauth = shadowOf(webView).getJavascriptInterface("_NativeOAuthBridge") as OauthBridgeInterface
        oauth.mobileAuthRedirect()
        host.idleUntil(2000) { false }
        p("oauth started ${shadowOf(activity).nextStartedActivity}")
        oauth.refreshSession()
        host.idleUntil(2000) { false }
        p("refresh loaded ${shadowOf(webView).lastLoadedUrl}")
        p("deviceAttributes ${internal.deviceAttributes()} features ${internal.clientFeatures()}")
    }
}
