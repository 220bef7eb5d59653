package com.obnerex.community.activity

import android.view.View
import com.obnerex.community.TestHost
import com.obnerex.community.activity.model.Experience
import com.obnerex.community.R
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
        ShadowWebSettings.setDefaultUserAgent(TestHost.WEBVIEW_USER_AGENT.replace(Regex("Chrome/\\d+"), "Chrome/83"))
        val activity = Robolectric.buildActivity(CommunitiesWebviewActivity::class.java).setup().get()
        assertTrue(host.idleUntil { activity.viewModel.experience.value == Experience.InvalidWebkit })
        assertEquals(View.VISIBLE, activity.binding.invalidWebkit.visibility)
        assertEquals(View.GONE, activity.binding.splash.visibility)
        assertEquals(activity.getString(R.string.webkit_update_required, 84), activity.binding.invalidWebkitText.text)
        // The page may still load behind it; the update screen stays.
        SitePage(host, activity).run { awaitLoad(); bootstrap(null) }
        host.idleUntil(500) { false }
        assertEquals(Experience.InvalidWebkit, activity.viewModel.experience.value)

        activity.binding.updateWebkit.performClick()
        assertEquals("market://details?id=com.android.chrome", shadowOf(activity).nextStartedActivity.dataString)
    }
}
