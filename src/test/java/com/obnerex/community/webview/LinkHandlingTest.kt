package com.obnerex.community.webview

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import com.obnerex.community.TestHost
import com.obnerex.community.TestHost.Companion.webViews
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.ailtn.InternalBridgeJsInterface
import com.obnerex.community.featureflags.FeatureFlagName
import com.obnerex.community.featureflags.LibraryFeatureFlagsService
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LinkHandlingTest {
    @get:Rule val host = TestHost()

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun probe() {
        host.server.authProviders["Idp"] = "https://idp.example.com/sso/start"
        host.awaitStartup()
        val controller = Robolectric.buildActivity(CommunitiesWebviewActivity::class.java).setup()
        val activity = controller.get()
        check(host.idleUntil { activity.webViews().any { shadowOf(it).lastLoadedUrl != null } })
        val webView = activity.webViews().first { shadowOf(it).lastLoadedUrl != null }
        val client = shadowOf(webView).webViewClient
        host.idleUntil { activity.authConfig != null }
        val site = host.site.toString()
        for (url in listOf(site + "topics", "mailto:a@example.com", site + "external-browser/x", site + "in-app-browser/x",
            site + "shared-cookie/x", "https://other.example.com/page", site + "secur/logout.jsp", "about:blank")) {
            val r = client.shouldOverrideUrlLoading(webView, request(url))
            host.idleUntil(300) { false }
            val i = shadowOf(activity).nextStartedActivity
            println("PROBE $url -> $r $i ${i?.categories} ${i?.extras?.keySet()}")
        }
        for (flag in listOf(false, true)) {
            LibraryFeatureFlagsService.featureFlags.setInMemoryValue(FeatureFlagName.AUTH_GUEST_TAB_CHANGE, flag)
            for (url in listOf("https://idp.example.com/sso/start?a=1", site + "login")) {
                val r = client.shouldOverrideUrlLoading(webView, request(url))
                host.idleUntil(1000) { false }
                val i = shadowOf(activity).nextStartedActivity
                println("PROBE v2=$flag $url -> $r $i finishing=${activity.isFinishing}")
            }
        }
        client.onReceivedHttpError(webView, request(site), WebResourceResponse("text/html", "utf-8", 503, "Unavailable", emptyMap(), null))
        client.onPageFinished(webView, site)
        host.idleUntil(2000) { ShadowDialog.getLatestDialog() != null }
        println("PROBE dialog ${ShadowDialog.getLatestDialog()} ${ShadowDialog.getLatestDialog()?.isShowing}")
    }
}
