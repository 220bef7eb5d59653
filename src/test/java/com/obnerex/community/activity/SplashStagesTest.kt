/*
 * Walks the splash through two failures. With no default network the device-offline bar shows.
 * Once the network callbacks report a network, the page loads. A bootstrap with no page-ready
 * report then times out, dismissing the splash and showing a not-loaded bar with retry. Retry
 * sends the first tab back to the site root and returns to the splash, which a full bootstrap
 * ends.
 */
package com.obnerex.community.activity

import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import com.obnerex.community.TestHost
import com.obnerex.community.activity.model.Experience
import com.obnerex.community.l10n.R
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashStagesTest {
    @get:Rule val host = TestHost()

    @Test
    fun `offline, then a site that never gets ready - each gives its stage, and retry reloads the community`() {
        host.awaitStartup()
        val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val connectivity = shadowOf(manager)
        connectivity.setDefaultNetworkActive(false)
        val activity = Robolectric.buildActivity(CommunitiesWebviewActivity::class.java).setup().get()
        val page = SitePage(host, activity)
        val offline = activity.getString(R.string.splash_device_offline) + " | " + activity.getString(R.string.splash_retry_button_title)
        assertTrue(host.idleUntil { offline in page.bars })
        assertEquals(View.VISIBLE, activity.binding.splash.visibility)

        connectivity.setDefaultNetworkActive(true)
        val network = manager.activeNetwork!!
        // The shadow's active flag does not notify anyone, so each registered callback is told the
        // network is available.
        connectivity.networkCallbacks.forEach { it.onAvailable(network) }
        page.awaitLoad()
        // The page bootstraps but never reports itself ready: the splash's time-out passes on Robolectric's clock.
        page.bridge.webAppBootstrapDone(null)
        val notLoaded = activity.getString(R.string.ux_problem_community_not_loaded)
        // The time-out waits on the main looper's clock, so the clock is moved on in steps until
        // the bar appears.
        assertTrue(idleClockUntil { "$notLoaded | ${activity.getString(R.string.ux_check_recover_retry)}" in page.bars })
        assertEquals(Experience.SplashDismissed, activity.viewModel.experience.value)

        // The user moves on in the page shown behind the bar, then retries: the first tab goes home and the splash runs again.
        shadowOf(page.webView).pushEntryToHistory("${host.site}topics/")
        page.tapAction(notLoaded)
        assertTrue(host.idleUntil { page.webView.url == host.site.toString() })
        assertTrue(host.idleUntil { activity.viewModel.experience.value == Experience.Splash })
        page.awaitLoad()
        page.bootstrap(null)
        assertTrue(host.idleUntil { activity.viewModel.experience.value == Experience.SplashDismissed })
    }

    /** Moves Robolectric's clock on in steps of 5 s until [condition] holds. */
    private fun idleClockUntil(condition: () -> Boolean): Boolean = (1..40).any {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        host.idleUntil(200, condition)
    }
}
