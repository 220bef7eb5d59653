/*
 * Delivers site push payloads through the SDK's PushMessaging and checks what follows. For a guest
 * nothing is posted. For a signed-in user with notification permission, the alert is posted and
 * the page's bell-refresh script runs. A payload without title and body only refreshes the bell.
 * The posted notification's content intent opens its url in a new web screen.
 */
package com.obnerex.community.push

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import com.obnerex.community.TestHost
import com.obnerex.community.TestHost.Companion.webViews
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.activity.SitePage
import com.salesforce.androidsdk.push.PushMessaging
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
class PushTest {
    @get:Rule val host = TestHost()

    @Test
    fun `a site push handed to the SDK shows a signed-in user's notification and refreshes the bell, a guest's is dropped`() {
        host.awaitStartup()
        val app = RuntimeEnvironment.getApplication()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The url lies on the host's site, so it is a page the main screen loads.
        val alert = mapOf("title" to "New reply", "body" to "Ana answered your question", "url" to "${host.site}question/1")

        PushMessaging.deliver(alert)
        // Idles the full 500 since the point is that nothing appears.
        host.idleUntil(500) { false }
        assertEquals("a guest gets no site push", 0, notifications.size())

        val login = host.signIn()
        val main = Robolectric.buildActivity(CommunitiesWebviewActivity::class.java, shadowOf(login.get()).nextStartedActivity).setup().get()
        check(host.idleUntil { main.webViews().any { shadowOf(it).lastLoadedUrl != null } })
        // Granted after sign-in and before the next push, so posting is allowed.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

        PushMessaging.deliver(alert)
        assertTrue(host.idleUntil { notifications.size() == 1 })
        val shown = notifications.allNotifications.single()
        assertEquals("New reply", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Ana answered your question", shown.extras.getString(Notification.EXTRA_TEXT))
        // The signed-in push also makes the main web screen run the bell refresh.
        host.ran(main.webViews().first(), "mycommunities.nativejsapi.refreshNotifications()")

        // A message without text only refreshes the bell.
        PushMessaging.deliver(mapOf("type" to "bell"))
        host.ran(main.webViews().first(), "mycommunities.nativejsapi.refreshNotifications()")
        // Still one: the bell-only payload posted nothing.
        assertEquals(1, notifications.size())

        // Tapped, the notification opens its page in the main screen.
        val tapped = SitePage(host, Robolectric.buildActivity(CommunitiesWebviewActivity::class.java, shadowOf(shown.contentIntent).savedIntent).setup().get())
        tapped.awaitLoad()
        // Bootstrap with no config, after which the screen must load the push's url.
        tapped.bootstrap(null)
        assertTrue(host.idleUntil { shadowOf(tapped.webView).lastLoadedUrl == alert["url"] })
    }
}
