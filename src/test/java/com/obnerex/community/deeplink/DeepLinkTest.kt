/*
 * Follows a site link from the manifest's intent resolution into the main WebView screen. The
 * screen first loads the site root and navigates to the linked topic only after the page reports
 * bootstrap. A second link then arrives through newIntent, and a bell-refresh broadcast must reach
 * the page as a script. Last, after an in-page navigation, the screen is destroyed and rebuilt
 * from the saved Bundle; the page last in the history must be reopened once the restored site has
 * loaded, not the launch link.
 */
package com.obnerex.community.deeplink

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.obnerex.community.TestHost
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.activity.SitePage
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
class DeepLinkTest {
    @get:Rule val host = TestHost()

    @Test
    fun `a deep link opens its page after the site loads, also after a restore, and the bell refresh reaches the page`() {
        host.awaitStartup()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("${host.site}topics/1"))
        val app = RuntimeEnvironment.getApplication()
        // Resolves through the manifest's intent filter, so the link reaches the main screen
        // without naming it.
        assertEquals(CommunitiesWebviewActivity::class.java.name, app.packageManager.resolveActivity(link, 0)?.activityInfo?.name)

        val main = Robolectric.buildActivity(CommunitiesWebviewActivity::class.java, link).setup()
        val page = SitePage(host, main.get())
        // The first load is the site root rather than topics/1; the link is held until the
        // bootstrap call below.
        assertEquals(host.site.toString(), page.awaitLoad())
        page.bootstrap(null)
        assertTrue(host.idleUntil { shadowOf(page.webView).lastLoadedUrl == "${host.site}topics/1" })

        main.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("${host.site}topics/2")))
        assertTrue(host.idleUntil { shadowOf(page.webView).lastLoadedUrl == "${host.site}topics/2" })

        // The broadcast is limited to the app's own package; its receiver must end up running
        // refreshNotifications() in the page.
        app.sendBroadcast(Intent("com.salesforce.REFRESH_NOTIFICATION_BELL").setPackage(app.packageName))
        assertTrue(host.idleUntil { shadowOf(page.webView).lastEvaluatedJavascript?.contains("refreshNotifications()") == true })

        // The user follows a link in the page; the screen is then destroyed and restored from its state.
        shadowOf(page.webView).pushEntryToHistory("${host.site}topics/3")
        val state = Bundle()
        main.pause().stop().saveInstanceState(state).destroy()
        // The restore reuses the original launch intent, so only the saved state can point it at
        // topics/3.
        val restored = Robolectric.buildActivity(CommunitiesWebviewActivity::class.java, link).setup(state)
        val restoredPage = SitePage(host, restored.get())
        assertEquals(host.site.toString(), restoredPage.awaitLoad())
        restoredPage.bootstrap(null)
        assertTrue(host.idleUntil { shadowOf(restoredPage.webView).lastLoadedUrl == "${host.site}topics/3" })
    }
}
