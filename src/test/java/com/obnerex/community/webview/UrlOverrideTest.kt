package com.obnerex.community.webview

import android.net.Uri
import android.webkit.WebResourceRequest
import com.obnerex.community.TestHost
import com.obnerex.community.TestHost.Companion.webViews
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.activity.model.Experience
import com.obnerex.community.ailtn.InternalBridgeJsInterface
import com.obnerex.community.featureflags.FeatureFlagName
import com.obnerex.community.featureflags.LibraryFeatureFlagsService
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UrlOverrideTest {
    @get:Rule val host = TestHost()

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = true
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun probe() {
        LibraryFeatureFlagsService.featureFlags.setInMemoryValue(FeatureFlagName.AUTH_GUEST_TAB_CHANGE, true)
        host.awaitStartup()
        val controller = Robolectric.buildActivity(CommunitiesWebviewActivity::class.java).setup()
        val activity = controller.get()
        check(host.idleUntil { activity.webViews().any { shadowOf(it).lastLoadedUrl != null } })
        val webView = activity.webViews().first { shadowOf(it).lastLoadedUrl != null }
        val site = host.site.toString()
        shadowOf(webView).webViewClient.onPageStarted(webView, site, null)
        val internal = shadowOf(webView).getJavascriptInterface("_NativeInternalBridge") as InternalBridgeJsInterface
        internal.webAppBootstrapDone("""{"menuItems":[{"label":"Home","targetUrl":"$site"},{"label":"Members","targetUrl":"members"}]}""")
        internal.webAppPageLoadDone(false)
        host.idleUntil(3000) { shadowOf(webView).lastEvaluatedJavascript?.contains("fetchGaterFlags") == true }
        internal.onGateFlagsFetchSuccess("{}")
        val ok = host.idleUntil(10000) { activity.viewModel.experience.value == Experience.SplashDismissed }
        println("PROBE dismissed=$ok webviews=${activity.webViews().map { shadowOf(it).lastLoadedUrl }}")
        val other = activity.webViews().firstOrNull { it !== webView }
        if (other != null) {
            val r = shadowOf(other).webViewClient.shouldOverrideUrlLoading(other, request(site + "login"))
            host.idleUntil(1000) { false }
            println("PROBE bg login -> $r ${shadowOf(activity).nextStartedActivity} finishing=${activity.isFinishing}")
            activity.binding.bottomNavigation.selectedItemId = activity.binding.bottomNavigation.menu.getItem(1).itemId
            host.idleUntil(1000) { false }
            println("PROBE selected -> ${shadowOf(activity).nextStartedActivity}")
        }
    }
}
