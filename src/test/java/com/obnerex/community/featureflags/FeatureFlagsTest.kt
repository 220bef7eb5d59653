/*
 * Follows feature flags from the bundled definitions to the developer screen, then to the gate
 * values the page delivers, and on through a rebind and a reset. The developer screen shows one
 * switch per release-scope flag, and a click enables that flag in memory. The main screen then
 * runs fetchGaterFlags in the page, which the test answers twice: with null through the evaluation
 * callback, leaving no cache, and through onGateFlagsFetchSuccess, which fills the cache.
 * Rebinding the library service shows which values come back from the cache, and resetFeatureFlags
 * clears both the cache and the enabled flags.
 */
package com.obnerex.community.featureflags

import com.google.android.material.switchmaterial.SwitchMaterial
import com.obnerex.community.TestHost
import com.obnerex.community.TestHost.Companion.views
import com.obnerex.community.TestHost.Companion.webViews
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.ailtn.InternalBridgeJsInterface
import com.obnerex.community.featureflags.ui.FeatureFlagsActivity
import com.obnerex.community.service.AppServices
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FeatureFlagsTest {
    @get:Rule val host = TestHost()

    @Test
    fun `flags load from the bundled JSON and the cache, gater flags come from the page, reset clears them`() {
        host.awaitStartup()
        val screen = Robolectric.buildActivity(FeatureFlagsActivity::class.java).setup().get()
        // Walks the view tree on each call, so it sees switches added after setup.
        fun switches() = views(screen.window.decorView).filterIsInstance<SwitchMaterial>()
        fun enabled() = AppServices.featureFlags.values.value.filter { it.isEnabled }.map { it.name }
        assertTrue(host.idleUntil { switches().isNotEmpty() })
        // The release scope's flags of the bundled JSON (the development-only one left out), all off by default.
        assertEquals(11, switches().size)
        // Eleven switches are expected; TEST_FLAG must not be among them, and none may start
        // checked.
        assertFalse(switches().any { it.text.toString() == FeatureFlagName.TEST_FLAG.key || it.isChecked })
        assertEquals(emptyList<String>(), enabled())

        switches().first { it.text.toString() == FeatureFlagName.SNAPSHOT_DETECTION.key }.performClick()
        assertTrue(host.idleUntil { enabled() == listOf(FeatureFlagName.SNAPSHOT_DETECTION.key) })

        // The main screen asks the page for its gates; the page runs the script and calls back.
        val activity = Robolectric.buildActivity(CommunitiesWebviewActivity::class.java).setup().get()
        // The script is evaluated after the page loads, so the test idles until some WebView has
        // run it.
        assertTrue(host.idleUntil { activity.webViews().any { shadowOf(it).lastEvaluatedJavascript.orEmpty().contains("fetchGaterFlags('Android'") } })
        val webView = activity.webViews().first { shadowOf(it).lastEvaluatedJavascript.orEmpty().contains("fetchGaterFlags") }
        // Answering the evaluation with null must leave the cache unset.
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("null")
        assertFalse(AppServices.isFlagsCacheAvailable())
        val bridge = shadowOf(webView).getJavascriptInterface("_NativeInternalBridge") as InternalBridgeJsInterface
        bridge.onGateFlagsFetchSuccess("""{"EnhancedDownloads":true,"unknownGate":true}""")
        // Two enabled names are expected afterwards; the rebind below shows that only
        // EnhancedDownloads comes back from the cache.
        assertTrue(host.idleUntil { enabled().size == 2 })
        assertTrue(AppServices.isFlagsCacheAvailable())

        // On the next start the gates come from the cache; developer overrides don't persist.
        LibraryFeatureFlagsService.bindFeatureFlags(RuntimeEnvironment.getApplication(), FeatureFlagsService.featureFlagScopes)
        val flags = AppServices.featureFlags
        assertTrue(flags.isCacheAvailable)
        assertEquals(listOf("EnhancedDownloads"), flags.values.value.filter { it.isEnabled }.map { it.name })
        assertTrue(flags.getValue(FeatureFlagName.ENHANCED_DOWNLOADS))

        // Reset clears the cache and every enabled flag, so a further rebind has nothing to
        // restore.
        AppServices.resetFeatureFlags()
        assertFalse(AppServices.isFlagsCacheAvailable())
        assertFalse(flags.values.value.any { it.isEnabled })
        LibraryFeatureFlagsService.bindFeatureFlags(RuntimeEnvironment.getApplication(), FeatureFlagsService.featureFlagScopes)
        assertFalse(AppServices.featureFlags.getValue(FeatureFlagName.ENHANCED_DOWNLOADS))
    }
}
