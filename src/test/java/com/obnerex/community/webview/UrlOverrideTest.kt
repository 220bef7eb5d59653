/*
 * Tests when a background tab's sign-in link starts the login screen. A menu with two items is
 * bootstrapped, which gives two WebViews, and a login link is passed to the second one's client.
 * With the AUTH_GUEST_TAB_CHANGE flag off, sign-in starts at once. With the flag on, it waits
 * until that tab is selected. The flag is set in memory, so it stays on for the rest of the test.
 * Last, the Home tab, which needs no sign-in, is checked to report itself as authenticated.
 */
package com.obnerex.community.webview

import com.obnerex.community.TestHost
import com.obnerex.community.TestHost.Companion.linkTo
import com.obnerex.community.TestHost.Companion.webViews
import com.obnerex.community.activity.CommunitiesLoginActivity
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.activity.SitePage
import com.obnerex.community.activity.model.Experience
import com.obnerex.community.featureflags.FeatureFlagName
import com.obnerex.community.featureflags.LibraryFeatureFlagsService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UrlOverrideTest {
    @get:Rule val host = TestHost()

    @Test
    fun `a background tab's sign-in page asks for sign-in at once, or with the flag on when the tab is picked`() {
        host.awaitStartup()
        val activity = Robolectric.buildActivity(CommunitiesWebviewActivity::class.java).setup().get()
        val site = host.site.toString()
        SitePage(host, activity).run {
            awaitLoad()
            // Menu item "Home" targets the site and "Members" targets the relative path "members".
            // Two items give the two WebViews the next wait expects.
            bootstrap("""{"menuItems":[{"label":"Home","targetUrl":"$site"},{"label":"Members","targetUrl":"members"}]}""")
        }
        assertTrue(host.idleUntil { activity.viewModel.experience.value == Experience.SplashDismissed && activity.webViews().size == 2 })
        val members = activity.webViews()[1]
        // Waits until some activity is started, or until the wait gives up. It then takes the next
        // started intent and returns true only if it opens CommunitiesLoginActivity. It returns
        // false when nothing was started.
        fun loginStarted(): Boolean {
            host.idleUntil(1000) { shadowOf(activity).peekNextStartedActivity() != null }
            return shadowOf(activity).nextStartedActivity?.component?.className == CommunitiesLoginActivity::class.java.name
        }

        // The login link is overridden whatever the flag says. Only the moment that sign-in starts
        // changes.
        assertTrue(shadowOf(members).webViewClient.shouldOverrideUrlLoading(members, linkTo("${site}login")))
        assertTrue(loginStarted())

        LibraryFeatureFlagsService.featureFlags.setInMemoryValue(FeatureFlagName.AUTH_GUEST_TAB_CHANGE, true)
        assertTrue(shadowOf(members).webViewClient.shouldOverrideUrlLoading(members, linkTo("${site}login")))
        // With the flag on, the whole wait passes and no login screen starts while the tab stays
        // in the background.
        assertFalse(loginStarted())
        val tabs = activity.binding.bottomNavigation
        tabs.selectedItemId = tabs.menu.getItem(1).itemId
        // Selecting item 1, the Members tab, starts the sign-in that was held back.
        assertTrue(loginStarted())
        // loginStarted already took the one login intent. Nothing else was queued, and the
        // activity keeps running.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(false, activity.isFinishing)
        // A tab that needs no sign-in shows as authenticated.
        tabs.selectedItemId = tabs.menu.getItem(0).itemId
        assertTrue(host.idleUntil { activity.viewModel.isTabAuthenticated.value == true })
    }
}
