/*
 * Covers the WebView version gate. The first test lowers the user agent's Chrome version to 83
 * after start-up. The main screen then shows the update screen instead of the splash, keeps it
 * even after the page loads and bootstraps behind it, and opens the Chrome store page from its
 * button. The second test feeds produceSplashStages stub checks and shows that only Start and
 * Loading come before the version error.
 */
package com.obnerex.community.activity

import android.view.View
import com.obnerex.community.TestHost
import com.obnerex.community.activity.model.Experience
import com.obnerex.community.R
import com.obnerex.community.faultcheck.AccessFaultManager
import com.obnerex.community.splash.Stage
import com.obnerex.community.splash.produceSplashStages
import com.obnerex.community.testurl.TestConnectionResult
import com.obnerex.community.webview.WebkitManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebSettings

@RunWith(RobolectricTestRunner::class)
class OldWebViewTest {
    @get:Rule val host = TestHost()

    @Test
    fun `a WebView too old for the site shows the update screen, which stays and opens the store`() {
        host.awaitStartup()
        // Only the Chrome/<n> token changes, to Chrome/83, and the rest stays the current device
        // agent.
        ShadowWebSettings.setDefaultUserAgent(TestHost.WEBVIEW_USER_AGENT.replace(Regex("Chrome/\\d+"), "Chrome/83"))
        val activity = Robolectric.buildActivity(CommunitiesWebviewActivity::class.java).setup().get()
        assertTrue(host.idleUntil { activity.viewModel.experience.value == Experience.InvalidWebkit })
        assertEquals(View.VISIBLE, activity.binding.invalidWebkit.visibility)
        assertEquals(View.GONE, activity.binding.splash.visibility)
        assertEquals(activity.getString(R.string.webkit_update_required, 84), activity.binding.invalidWebkitText.text)
        // The page may still load behind it; the update screen stays.
        SitePage(host, activity).run { awaitLoad(); bootstrap(null) }
        // Idles half a second with a condition that never holds, giving any late stage change time
        // to happen before the check.
        host.idleUntil(500) { false }
        assertEquals(Experience.InvalidWebkit, activity.viewModel.experience.value)

        activity.binding.updateWebkit.performClick()
        assertEquals("market://details?id=com.android.chrome", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun `the page's load is awaited only once the WebView's version passed`() = runBlocking {
        val stages = produceSplashStages(
            awaitWebkitVersion = { delay(200); WebkitManager.Version.Invalid(84, 83) },
            awaitAccessResult = { AccessFaultManager.AccessResult.SUCCESS },
            hasNetworkFlow = { flowOf(true) },
            awaitPreloadCheck = { true },
            testBaseDocumentConnection = { TestConnectionResult.Success },
            awaitCommunityLoaded = {},
            timing = SPLASH_TIMING,
            awaitFullCommunityLoaded = {},
        )
        val seen = mutableListOf(stages.receive())
        // Receives stages until the version error. Because of the stub's 200 ms delay, a stage
        // that did not wait for the version would arrive first and show up in seen.
        while (seen.last() !is Stage.Error.WebkitVersionTooLow) seen += stages.receive()
        stages.cancel()
        assertEquals(listOf(Stage.Start, Stage.Loading), seen.dropLast(1))
    }
}
