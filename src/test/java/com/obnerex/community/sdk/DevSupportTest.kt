/*
 * Builds the dev menu items for a signed-in user and checks that the seven actions come in a fixed
 * order. Choosing Send feedback, Feature flags and Show dev info each starts the matching
 * activity. The info screen built from the last intent must list the site and a logged-in user.
 */
package com.obnerex.community.sdk

import android.content.Intent
import android.widget.ListView
import com.obnerex.community.TestHost
import com.obnerex.community.TestHost.Companion.views
import com.obnerex.community.activity.FeedbackActivity
import com.obnerex.community.featureflags.ui.FeatureFlagsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DevSupportTest {
    @get:Rule val host = TestHost()

    @Test
    fun `the dev menu lists the SDK's and the app's actions with icons, and its info entry shows the dev infos`() {
        // Signing in first is what makes the info read User: logged in.
        host.signIn()
        val front = Robolectric.buildActivity(CommunityDevInfoActivity::class.java).setup().get()
        // The actions come from CommunitySDKManager for the front activity and are turned into
        // items with icons.
        val items = CommunitySDKManager.instance.getDevActions(front).toMenuItemsWithIcons(front)
        assertEquals(
            listOf(DevAction.ShowDevInfo, DevAction.Logout, DevAction.SwitchUser, DevAction.SwitchSite, DevAction.SendFeedback,
                DevAction.FeatureFlags, DevAction.ResetFeatureFlags),
            items.map { it.devAction },
        )
        // select fires the item's click and waits for a queued start, then pops it, so each call
        // sees only its own intent.
        fun select(action: DevAction): Intent {
            items.single { it.devAction == action }.onClick.onSelected()
            assertTrue(host.idleUntil { shadowOf(front).peekNextStartedActivity() != null })
            return shadowOf(front).nextStartedActivity
        }
        assertEquals(FeedbackActivity::class.java.name, select(DevAction.SendFeedback).component?.className)
        assertEquals(FeatureFlagsActivity::class.java.name, select(DevAction.FeatureFlags).component?.className)
        val next = select(DevAction.ShowDevInfo)
        assertEquals(CommunityDevInfoActivity::class.java.name, next.component?.className)

        // The intent from Show dev info starts a second info screen.
        val info = Robolectric.buildActivity(CommunityDevInfoActivity::class.java, next).setup().get()
        val list = views(info.window.decorView).filterIsInstance<ListView>().single()
        // Rows are read from the adapter as strings, and the list is printed as the assertion
        // message.
        val rows = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        assertTrue(rows.toString(), rows.contains("Site: ${host.site}") && rows.contains("User: logged in"))
    }
}
