/*
 * Tests how the main WebView's client routes links, using Robolectric shadows. Each case calls the
 * client's callbacks directly. The test then reads the activity's next started intent, or the
 * latest dialog, to see what happened. The first test covers links inside the site, outside links,
 * Custom Tabs and the shared-cookie screen. It then covers a 5xx error page, an SSO link, and the
 * link rules of the login WebView. The second test starts the WebView screen from the intent that
 * sign-in launches, and checks that a front-door link loads inside the WebView.
 */
package com.obnerex.community.webview

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.obnerex.community.R
import com.obnerex.community.TestHost
import com.obnerex.community.TestHost.Companion.linkTo
import com.obnerex.community.TestHost.Companion.webViews
import com.obnerex.community.activity.CommunitiesLoginActivity
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.sharedcookie.SharedCookieActivity
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LinkHandlingTest {
    @get:Rule val host = TestHost()

    @Test
    fun `links open where the configuration's URL rules say, a 5xx page shows the alert, SSO goes to sign-in, the login page keeps its provider`() {
        val sso = "https://idp.example.com/sso/start"
        host.server.authProviders["Idp"] = sso
        host.awaitStartup()
        val activity = Robolectric.buildActivity(CommunitiesWebviewActivity::class.java).setup().get()
        // Routing is checked only once a page has loaded and authConfig is non-null. Without that
        // wait, a link could be judged before the URL rules are known.
        assertTrue(host.idleUntil { activity.webViews().any { shadowOf(it).lastLoadedUrl != null } && activity.authConfig != null })
        val webView = activity.webViews().first()
        val client = shadowOf(webView).webViewClient
        val site = host.site.toString()

        // Hands one link to the client and returns the intent it started, or null if the WebView
        // keeps the link. It also asserts that shouldOverrideUrlLoading returned true exactly when
        // an intent was started.
        fun opened(url: String): Intent? {
            val overridden = client.shouldOverrideUrlLoading(webView, linkTo(url))
            // The condition never holds, so this only lets queued work run until idleUntil gives
            // up. Its result is ignored.
            host.idleUntil(300) { false }
            // Robolectric's nextStartedActivity removes the intent from the queue. Each call
            // therefore sees only the intent its own link produced.
            return shadowOf(activity).nextStartedActivity.also { assertEquals(url, it != null, overridden) }
        }
        // A page of the site itself stays in the WebView, so nothing is started.
        assertNull(opened("${site}topics"))
        assertEquals(Uri.parse("mailto:a@example.com"), opened("mailto:a@example.com")!!.data)
        // An external-browser path on the site and a page on another host both leave through a
        // browsable ACTION_VIEW intent.
        for (url in listOf("${site}external-browser/a", "https://other.example.com/")) {
            val browser = opened(url)!!
            assertTrue(url, browser.action == Intent.ACTION_VIEW && browser.hasCategory(Intent.CATEGORY_BROWSABLE))
        }
        // CustomTabsIntent always puts the session extra, so its presence shows the in-app-browser
        // path opened a Custom Tab.
        assertTrue(opened("${site}in-app-browser/a")!!.hasExtra("android.support.customtabs.extra.SESSION"))
        val shared = opened("${site}shared-cookie/a")!!
        assertEquals(SharedCookieActivity::class.java.name, shared.component?.className)
        // The shared-cookie screen receives the whole link, site prefix included, as its URL
        // extra.
        assertEquals("${site}shared-cookie/a", shared.getStringExtra("com.obnerex.community.sharedcookie.URL"))

        // Only an HTML page with a server error gets the alert.
        client.onReceivedHttpError(webView, linkTo("${site}logo.png"), WebResourceResponse("image/png", null, 500, "Error", null, null))
        // An alert can appear only after onPageFinished, so that call follows each reported error.
        // Here the 500 was for an image/png resource, and the wait ends with no dialog.
        client.onPageFinished(webView, site)
        host.idleUntil(500) { false }
        assertNull(ShadowDialog.getLatestDialog())
        // The site's error page, as the WebView receives it.
        host.server.failingPaths["${host.site.path}broken"] = 503
        // The real response is fetched so the error passes on the server's own values. Its content
        // type gives type "text" and subtype "html", joined as "text/html", with code 503.
        OkHttpClient().newCall(Request.Builder().url("${site}broken").build()).execute().use { page ->
            val type = page.body!!.contentType()!!
            client.onReceivedHttpError(webView, linkTo("${site}broken"), WebResourceResponse("${type.type}/${type.subtype}", null, page.code, page.message, null, null))
        }
        client.onPageFinished(webView, site)
        assertTrue(host.idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        // Finding ise_alert_root shows that the dialog is the server-error alert layout, not some
        // other dialog.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.ise_alert_root))

        // The link is the configured SSO URL with "?app=1" added. It is still overridden and leads
        // to sign-in.
        assertTrue(client.shouldOverrideUrlLoading(webView, linkTo("$sso?app=1")))
        // peekNextStartedActivity leaves the intent queued, so the next line can still take it.
        assertTrue(host.idleUntil { shadowOf(activity).peekNextStartedActivity() != null })
        assertEquals(CommunitiesLoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        // The login WebView keeps an identity provider's pages and lets the rules' outside pages leave.
        val login = Robolectric.buildActivity(CommunitiesLoginActivity::class.java).setup().get()
        val loginView = login.findViewById<WebView>(com.salesforce.androidsdk.R.id.sf__oauth_webview)
        val loginClient = shadowOf(loginView).webViewClient
        assertFalse(loginClient.shouldOverrideUrlLoading(loginView, linkTo("https://idp.example.com/login")))
        assertTrue(loginClient.shouldOverrideUrlLoading(loginView, linkTo("${site}external-browser/a")))
        // The outside link leaves the login screen as the data of the started intent.
        assertEquals("${site}external-browser/a", shadowOf(login).nextStartedActivity.dataString)
    }

    @Test
    fun `a signed-in user's front-door link loads in the tab`() {
        // Signing in starts the WebView screen. That intent is reused below, so the activity
        // starts with the extras the sign-in flow gives it.
        val main = shadowOf(host.signIn().get()).nextStartedActivity
        val activity = Robolectric.buildActivity(CommunitiesWebviewActivity::class.java, main).setup().get()
        assertTrue(host.idleUntil { activity.webViews().any { shadowOf(it).lastLoadedUrl != null } })
        val webView = activity.webViews().first()
        val link = "${host.site}secur/frontdoor.jsp?retURL=%2Ftopics"
        // The front-door link, whose retURL is the encoded /topics, is overridden. Yet the next
        // check finds it loaded in the same WebView, so overriding here means the client loads the
        // link itself.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, linkTo(link)))
        assertTrue(host.idleUntil { shadowOf(webView).lastLoadedUrl == link })
    }
}
