/*
 * Drives the main screen through its first load of the test host's site: the splash shows,
 * SitePage plays the page's load and its bootstrap with a two-item menu, and the splash gives way
 * to bottom tabs built from that menu. Each wait goes through host.idleUntil, so the order of
 * calls matters: the load is seen before visibility and bootstrap are delivered. Signing in builds
 * a new activity, so every later check goes through main.get() rather than the first activity or
 * its binding.
 */
package com.obnerex.community.activity

import android.view.View
import android.widget.ProgressBar
import com.obnerex.community.TestHost
import com.obnerex.community.activity.model.Experience
import com.obnerex.community.navigation.CommunityWebViewFragment
import com.obnerex.community.navigation.urlloader.LoadUrlMode
import com.obnerex.community.navigation.urlloader.LoadUrlResult
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SiteLoadTest {
    @get:Rule val host = TestHost()

    @Test
    fun `the first tab loads the site and the page's bootstrap dismisses the splash and builds the tabs, a sign-in builds the user's`() {
        host.awaitStartup()
        val main = Robolectric.buildActivity(CommunitiesWebviewActivity::class.java).setup()
        val activity = main.get()
        val binding = activity.binding
        assertEquals(View.VISIBLE, binding.splash.visibility)
        val page = SitePage(host, activity)
        assertEquals(host.site.toString(), page.awaitLoad())
        // The tab is shown, as Android tells the view; its loading bar stays until the page is ready.
        host.idleUntil(1000) { false }
        // Called by hand because Robolectric does not report visibility to the view on its own;
        // single() then fails unless exactly one ProgressBar is among the WebView's views.
        page.webView.onVisibilityAggregated(true)
        val indicator = TestHost.views(page.webView).filterIsInstance<ProgressBar>().single()
        host.idleUntil(500) { false }
        assertEquals(View.VISIBLE, indicator.visibility)

        // The home item gives an absolute URL and the second a relative "topics/", which the tab
        // locations checked below resolve against the site.
        page.bootstrap("""{"menuItems":[{"label":"Home","targetUrl":"${host.site}"},{"label":"Topics","targetUrl":"topics/"}]}""")
        assertTrue(host.idleUntil { activity.viewModel.experience.value == Experience.SplashDismissed })
        assertEquals(View.GONE, binding.splash.visibility)
        assertTrue(host.idleUntil { binding.bottomNavigation.menu.size() == 2 })
        assertEquals(View.VISIBLE, binding.bottomNavigation.visibility)
        assertEquals("Topics", binding.bottomNavigation.menu.getItem(1).title)
        assertEquals("Home", binding.toolbar.title)
        val tabs = activity.fragmentContainer.childFragmentManager.fragments
        // The second location is host.site.resolve("topics/"), so a site at .../x/ gives
        // .../x/topics/.
        assertEquals(listOf(host.site, host.site.resolve("topics/")), tabs.map { (it as CommunityWebViewFragment).location })
        assertEquals(View.GONE, indicator.visibility)
        // Going home on the tab that shows home keeps its loaded page.
        var home: LoadUrlResult? = null
        // loadUrl suspends, so it runs in the activity's scope; home stays null until it returns,
        // which the next wait relies on.
        activity.launch { home = (tabs[0] as CommunityWebViewFragment).loadUrl(LoadUrlMode.Home) }
        assertTrue(host.idleUntil { home != null } && home is LoadUrlResult.LoadedUrl)

        // The guest signs in: the screen is built again with the tabs of the signed-in user's page.
        host.signIn()
        // Compared by identity: the rebuilt screen is a new instance, so the first activity's
        // binding and SitePage no longer apply.
        assertTrue(host.idleUntil { main.get() !== activity })
        val signedIn = SitePage(host, main.get())
        signedIn.awaitLoad()
        signedIn.bootstrap("""{"menuItems":[{"label":"Feed","targetUrl":"feed/"},{"label":"My Cases","targetUrl":"cases/"},{"label":"Profile","targetUrl":"profile/"}]}""")
        assertTrue(host.idleUntil { main.get().binding.bottomNavigation.menu.size() == 3 })
        assertEquals("My Cases", main.get().binding.bottomNavigation.menu.getItem(1).title)
    }
}
