package com.obnerex.community.push

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import com.obnerex.community.TestHost
import com.obnerex.community.TestHost.Companion.webViews
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.app.GlobalServices
import com.salesforce.obnerex.facade.api.FacadeCompat
import com.salesforce.obnerex.facade.api.protobuf.data.PublisherSalesforcePushCompat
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
    fun `a site push for a signed-in user shows its notification and refreshes the bell`() {
        host.awaitStartup()
        val app = RuntimeEnvironment.getApplication()
        // The receiver the SDK is given, under an app configuration that turns site push on.
        val pushOn = object : FacadeCompat by GlobalServices.facade {
            override val salesforcePush = PublisherSalesforcePushCompat(true)
        }
        val push = PushPresenter(app, pushOn, GlobalServices.lazyUserManager, GlobalServices.lazyOkhttpRest, GlobalServices.lazyDrawerManager)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val alert = mapOf("title" to "New reply", "body" to "Ana answered your question", "url" to "${host.site}question/1")

        push.onPushMessageReceived(alert)
        host.idleUntil(500) { false }
        assertEquals("a guest gets no site push", 0, notifications.size())

        val login = host.signIn()
        val main = Robolectric.buildActivity(CommunitiesWebviewActivity::class.java, shadowOf(login.get()).nextStartedActivity).setup().get()
        check(host.idleUntil { main.webViews().any { shadowOf(it).lastLoadedUrl != null } })
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

        push.onPushMessageReceived(alert)
        assertTrue(host.idleUntil { notifications.size() == 1 })
        val shown = notifications.allNotifications.single()
        assertEquals("New reply", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Ana answered your question", shown.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(alert["url"], shadowOf(shown.contentIntent).savedIntent.dataString)
        host.ran(main.webViews().first(), "mycommunities.nativejsapi.refreshNotifications()")

        // A message without text only refreshes the bell.
        push.onPushMessageReceived(mapOf("type" to "bell"))
        host.ran(main.webViews().first(), "mycommunities.nativejsapi.refreshNotifications()")
        assertEquals(1, notifications.size())
    }
}
