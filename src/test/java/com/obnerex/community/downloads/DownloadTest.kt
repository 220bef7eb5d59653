/*
 * Walks a file download from the page's downloadFile bridge action to the platform
 * DownloadManager, first as a guest and then after signing in. The test server holds one document
 * and one attachment. For each, the test checks the REST URL, title and bearer header of the
 * request handed to DownloadManager, then fetches that URL with OkHttp. With enhanced downloads
 * on, a record that has a downloadUrl is loaded in the page's WebView instead, and the WebView's
 * download listener passes the served file on, while a blob link is recorded as an analytics
 * failure.
 */
package com.obnerex.community.downloads

import android.app.DownloadManager
import android.content.Context
import com.obnerex.community.TestHost
import com.obnerex.community.TestHost.Companion.webViews
import com.obnerex.community.activity.CommunitiesLoginActivity
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.bridge.BridgeJsInterface
import com.obnerex.community.featureflags.FeatureFlagName
import com.obnerex.community.service.AppServices
import com.obnerex.standin.StandInServer
import com.salesforce.androidsdk.analytics.SalesforceAnalyticsManager
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    @get:Rule val host = TestHost()

    /**
     * Read on each use, so every check sees the shadow of the current application's
     * DownloadManager.
     */
    private val downloads
        get() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)

    /**
     * Waits for the first page load because the bridge is looked up on the first WebView; check
     * throws, failing the test, if no load happens.
     */
    private fun CommunitiesWebviewActivity.bridge(): BridgeJsInterface {
        check(host.idleUntil { webViews().any { shadowOf(it).lastLoadedUrl != null } })
        return shadowOf(webViews().first()).getJavascriptInterface("_NativeBridge") as BridgeJsInterface
    }

    @Test
    fun `a guest is asked to sign in, then the page's downloads reach DownloadManager on the user's session`() {
        host.awaitStartup()
        // Switched on in memory before any screen starts, so the downloadUrl fallback near the end
        // is enabled.
        AppServices.featureFlags.setInMemoryValue(FeatureFlagName.ENHANCED_DOWNLOADS, true)
        // The org's files, read through its REST API on the user's session.
        host.server.documents["069000000000001AAA"] = StandInServer.Document("report", "pdf", "068000000000001AAA", "%PDF".toByteArray())
        host.server.attachments["00P000000000001AAA"] = StandInServer.Attachment("notes.txt", "text/plain", "notes".toByteArray())

        val guest = Robolectric.buildActivity(CommunitiesWebviewActivity::class.java).setup().get()
        guest.bridge().invokeNative("downloadFile", """{"recordId":"069000000000001AAA"}""")
        assertTrue(host.idleUntil { ShadowToast.showedToast("Sign in to download this file.") })
        assertTrue(host.idleUntil {
            shadowOf(guest).nextStartedActivity?.component?.className == CommunitiesLoginActivity::class.java.name
        })
        // The guest's call must not reach DownloadManager at all.
        assertEquals(0, downloads.requestCount)

        val login = host.signIn()
        // The main screen is started with the intent the login screen launched, so it runs on the
        // signed-in session.
        val main = Robolectric.buildActivity(CommunitiesWebviewActivity::class.java, shadowOf(login.get()).nextStartedActivity).setup().get()
        val bridge = main.bridge()
        // A document is fetched through its latest version, an attachment as itself; an unknown file is not fetched.
        for ((count, id) in listOf("069000000000001AAA", "00P000000000001AAA", "069000000000009AAA").withIndex()) {
            bridge.invokeNative("downloadFile", """{"recordId":"$id"}""")
            // count is both the index and the number of requests expected before this call. The
            // first two ids must raise requestCount past it within 10 seconds. The third id,
            // unknown to the server, must not do so within 1 second. The id serves as the
            // assertion message.
            assertEquals(id, count < 2, host.idleUntil(if (count < 2) 10_000 else 1000) { downloads.requestCount > count })
        }
        // Probes request ids 0 to 9 and keeps those that exist; the two expected requests must be
        // among them, in order.
        val requests = (0L..9L).mapNotNull { downloads.getRequest(it) }.map(::shadowOf)
        val api = "${host.site}services/data/v60.0/sobjects"
        // The document's URL uses the version id stored with it, not the document id, while the
        // attachment's URL uses its own id.
        assertEquals(listOf("$api/ContentVersion/068000000000001AAA/VersionData", "$api/Attachment/00P000000000001AAA/Body"),
            requests.map { it.uri.toString() })
        assertEquals(listOf("report.pdf", "notes.txt"), requests.map { it.title })
        // DownloadManager fetches the file's data on the user's session.
        for ((request, data) in requests.zip(listOf("%PDF", "notes"))) {
            val headers = request.requestHeaders.map { it.first to it.second }
            assertEquals(listOf("Authorization" to "Bearer ${GlobalServices.userManager.restClient.authToken}"), headers)
            // Replays the request with just the header given to DownloadManager and expects the
            // file's bytes back.
            val get = Request.Builder().url(request.uri.toString()).header(headers[0].first, headers[0].second).build()
            assertEquals(data, OkHttpClient().newCall(get).execute().body!!.string())
        }
        assertTrue(host.idleUntil { ShadowToast.showedToast("Download started") })

        // A record the app cannot download natively is handed to the page's WebView (enhanced downloads).
        val webView = main.webViews().first()
        val fileUrl = "${host.site}sfc/servlet.shepherd/document/download/001000000000001AAA"
        bridge.invokeNative("downloadFile", """{"recordId":"001000000000001AAA","downloadUrl":"$fileUrl"}""")
        assertTrue(host.idleUntil { shadowOf(webView).lastLoadedUrl == fileUrl })
        // ... whose download listener hands the file the page serves to DownloadManager.
        shadowOf(webView).downloadListener.onDownloadStart(fileUrl, "", "attachment; filename=\"notes.txt\"", "text/plain", 12)
        // The listener's file becomes the third request, after the two REST downloads.
        assertTrue(host.idleUntil { downloads.requestCount == 3 })
        // A blob link is no file DownloadManager can fetch: the failure is recorded and the app goes on.
        shadowOf(webView).downloadListener.onDownloadStart("blob:${host.site}5d2e", "", "", "text/plain", 5)
        // The failure is recorded with the signed-in user's analytics manager and is found by its
        // errorReason attribute.
        val events = SalesforceAnalyticsManager.getInstance(GlobalServices.sdkManager().userAccountManager.currentUser!!).eventStoreManager
        assertTrue(host.idleUntil { events.fetchAllEvents().any { it.attributes.optString("errorReason") == "No url found to download" } })
        // So is the next such record.
        bridge.invokeNative("downloadFile", """{"recordId":"001000000000002AAA","downloadUrl":"$fileUrl?v=2"}""")
        assertTrue(host.idleUntil { shadowOf(webView).lastLoadedUrl == "$fileUrl?v=2" })
        // The guest's earlier prompt does not send the signed-in user to sign in again.
        assertNotEquals(CommunitiesLoginActivity::class.java.name, shadowOf(main).nextStartedActivity?.component?.className)
    }
}
