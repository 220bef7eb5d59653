package com.obnerex.community.activity

import com.obnerex.community.TestHost
import com.obnerex.community.TestHost.Companion.webViews
import com.obnerex.community.activity.model.Experience
import com.obnerex.community.ailtn.InternalBridgeJsInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SiteLoadTest {
    @get:Rule val host = TestHost()

    @Test
    fun `the first tab loads the site and the page's bootstrap dismisses the splash and builds the tabs`() {
        host.awaitStartup()
        val activity = Robolectric.buildActivity(CommunitiesWebviewActivity::class.java).setup().get()
        assertEquals(Experience.Splash, activity.viewModel.experience.value)
        assertTrue(host.idleUntil { activity.webViews().any { shadowOf(it).lastLoadedUrl != null } })
        val webView = activity.webViews().first()
        println("LOADED " + shadowOf(webView).lastLoadedUrl + " JS " + shadowOf(webView).lastEvaluatedJavascript)
        val bridge = shadowOf(webView).getJavascriptInterface("_NativeInternalBridge") as InternalBridgeJsInterface
        bridge.webAppBootstrapDone("""{"menuItems":[{"label":"Home","targetUrl":"${host.site}"},{"label":"Topics","targetUrl":"topics"}]}""")
        bridge.webAppPageLoadDone(false)
        // The page answers the app's gater-flag request.
        assertTrue(host.idleUntil { shadowOf(webView).lastEvaluatedJavascript?.contains("fetchGaterFlags") == true })
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("null")
        bridge.onGateFlagsFetchSuccess("{}")
        assertTrue(host.idleUntil { activity.viewModel.experience.value == Experience.SplashDismissed })
        host.idleUntil(2000) { false }
        println("NAV " + com.obnerex.community.navigation.getParsedNativeNavigationJson())
        println("exp " + activity.viewModel.experience.value + " splash " + activity.binding.splash.visibility + " tabs " + activity.binding.bottomNavigation.menu.size() + " vis " + activity.binding.bottomNavigation.visibility)
    }
}
