/*
 * Covers three pieces of app state kept in GlobalServices. First it drives the connectivity
 * monitor through Robolectric's ConnectivityManager shadow, checking the derived connection type
 * and the log line written for each change. Next the page delivers navigation JSON, the active
 * site is switched to a sandbox and back through the sandbox switcher screen, and the remembered
 * navigation must stay dropped after the switch. Last it checks the URI memory, whose check is
 * true only after a successful remember less than a day old.
 */
package com.obnerex.community.faultcheck

import android.net.NetworkCapabilities
import android.view.View
import androidx.databinding.DataBindingUtil
import com.obnerex.community.R
import com.obnerex.community.TestHost
import com.obnerex.community.TestHost.Companion.webViews
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.activity.SandboxSwitcherActivity
import com.obnerex.community.ailtn.InternalBridgeJsInterface
import com.obnerex.community.ailtn.NetworkConnectivity.Connection
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.databinding.SandboxSwitcherScreenBinding
import com.obnerex.community.sdk.CurrentCommunityUrlManager
import com.obnerex.community.service.AppServices
import java.net.URI
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class ConnectivityTest {
    @get:Rule val host = TestHost()

    /**
     * Searches the consumed unified local log for the text anywhere in it.
     */
    private fun logged(text: String) = GlobalServices.localLogConsumer.consumeUnified(1_000_000).contains(text)

    @Test
    fun `the connection type is known and logged, navigation JSON is remembered per site and forgotten on a switch, URL checks expire`() {
        host.awaitStartup()
        val connectivity = GlobalServices.networkConnectivity
        val cm = connectivity.connectivityManager
        // Before any change, the shadow's default active network must yield Cellular.
        assertEquals(Connection.Cellular, connectivity.connection)
        val network = cm.activeNetwork!!
        val wifi = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
        shadowOf(cm).setNetworkCapabilities(network, wifi)
        // The registered callbacks are invoked by hand so the monitor sees the new Wi-Fi
        // capabilities.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(network) }
        assertEquals(Connection.WiFi, connectivity.connection)
        assertTrue(logged("Network available: WiFi"))
        // Marking the default network inactive, with no callback invoked, must turn the connection
        // into NoConnection and log the loss.
        shadowOf(cm).setDefaultNetworkActive(false)
        assertEquals(Connection.NoConnection, connectivity.connection)
        assertTrue(logged("Network lost, now: NoConnection"))

        val memory = GlobalServices.networkCacheManager
        val main = Robolectric.buildActivity(CommunitiesWebviewActivity::class.java).setup().get()
        assertTrue(host.idleUntil { main.webViews().any { shadowOf(it).lastLoadedUrl != null } })
        val bridge = shadowOf(main.webViews().first()).getJavascriptInterface("_NativeInternalBridge") as InternalBridgeJsInterface
        val json = """{"menuItems":[{"label":"Home","targetUrl":"${host.site}"}]}"""
        bridge.webAppBootstrapDone(json)
        // Remembered must hold exactly the JSON the page sent.
        assertTrue(host.idleUntil { memory.get() == NavigationMemoryResult.Remembered(json) })

        AppServices.mutableSites.setActive("com.obnerex.sandbox")
        // Switching the active site drops the memory and leaves ShouldRemember.
        assertTrue(host.idleUntil { memory.get() == NavigationMemoryResult.ShouldRemember })

        val switcher = Robolectric.buildActivity(SandboxSwitcherActivity::class.java).setup().get()
        val binding = DataBindingUtil.findBinding<SandboxSwitcherScreenBinding>(switcher.requireViewById<View>(R.id.coordinator))!!
        // The spinner fills asynchronously; three entries are expected, and position 0 must be the
        // main site, as the assertion below confirms.
        assertTrue(host.idleUntil { binding.spinner.adapter?.count == 3 })
        binding.spinner.setSelection(0)
        binding.switchButton.performClick()
        assertTrue(host.idleUntil { switcher.isFinishing })
        assertEquals("com.obnerex.main", AppServices.sites.active.value?.id)
        assertTrue(host.idleUntil { CurrentCommunityUrlManager.currentCommunityUrl.value == host.site })
        // Switching back does not bring the main site's JSON back; it stays forgotten.
        assertEquals(NavigationMemoryResult.ShouldRemember, memory.get())

        // A URL check is fresh only after a successful load within a day
        val uris = GlobalServices.uriMemoryManager
        val page = URI("${host.site}topics")
        assertFalse(uris.check(page))
        uris.remember(page, successful = true)
        assertTrue(uris.check(page))
        assertFalse(uris.check(URI("${host.site}other")))
        uris.remember(page, successful = false)
        // A failed remember overrides the earlier success for the same URI.
        assertFalse(uris.check(page))
        uris.remember(page, successful = true)
        // Overrides currentTime to 25 hours ahead and reads the same query store, so the entry
        // remembered just above is more than a day old.
        val dayLater = object : UriMemoryManager(GlobalServices.database.networkCheckQueries) {
            override fun currentTime(): Instant = Instant.now().plus(Duration.ofHours(25))
        }
        assertFalse(dayLater.check(page))
        // forget clears the URI remembered above, so its check is false again.
        uris.forget()
        assertFalse(uris.check(page))
    }
}
