/*
 * Exercises the internal and OAuth JavaScript interfaces of the main WebView screen. It reads
 * device attributes and client features, then replays the page's bootstrap and load-done calls to
 * trigger the gater-flag fetch and the upload of stored analytics events, and finally calls
 * mobileAuthRedirect as a guest. Uploaded events are identified by the ids found in the upload
 * script, and acknowledging the upload's transaction id must remove those events from the guest
 * analytics store.
 */
package com.obnerex.community.bridge

import com.obnerex.community.TestHost
import com.obnerex.community.TestHost.Companion.webViews
import com.obnerex.community.activity.CommunitiesLoginActivity
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.ailtn.InternalBridgeJsInterface
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.featureflags.FeatureFlagName
import com.obnerex.community.featureflags.LibraryFeatureFlagsService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InternalBridgeTest {
    @get:Rule val host = TestHost()

    @Test
    fun `the internal and OAuth bridges answer the page`() {
        host.awaitStartup()
        val activity = Robolectric.buildActivity(CommunitiesWebviewActivity::class.java).setup().get()
        assertTrue(host.idleUntil { activity.webViews().any { shadowOf(it).lastLoadedUrl != null } })
        val webView = activity.webViews().first()
        val page = shadowOf(webView).getJavascriptInterface("_NativeInternalBridge") as InternalBridgeJsInterface

        val attributes = JSONObject(page.deviceAttributes())
        assertTrue(attributes.has("nativeLoadTime") && attributes.has("connectionType"))
        // The enhanced-downloads key must be listed in the client features before the page has
        // delivered any gate values.
        assertTrue(JSONObject(page.clientFeatures()).has(FeatureFlagName.ENHANCED_DOWNLOADS.key))

        // The loaded page asks for the gater flags, which it then delivers, and receives the stored events.
        page.webAppBootstrapDone(null)
        page.webAppPageLoadDone(true)
        // host.ran waits for the fetch script that the native side runs once bootstrap and page
        // load are reported; the test then answers as the page would.
        host.ran(webView, "mycommunities.nativejsapi.fetchGaterFlags('Android'")
        page.onGateFlagsFetchSuccess("""{"${FeatureFlagName.ENHANCED_DOWNLOADS.key}":true}""")
        // The delivered value reaches the library's flag service asynchronously, hence the idle
        // loop.
        assertTrue(host.idleUntil { LibraryFeatureFlagsService.featureFlags.getValue(FeatureFlagName.ENHANCED_DOWNLOADS) })
        val upload = host.ran(webView, "mycommunities.nativejsapi.sendAiltnEvents(")
        // Event ids appear in the script as escaped JSON, hence the backslash-quote in the
        // pattern; each id is a 36-character lowercase hex UUID.
        val sent = Regex("""\\"id\\":\\"([0-9a-f-]{36})""").findAll(upload).map { it.groupValues[1] }.toSet()
        // The transaction id is the quoted UUID passed as the last argument, right before the
        // closing parenthesis.
        val transaction = Regex("""'([0-9a-f-]{36})'\)""").find(upload)!!.groupValues[1]
        assertTrue(sent.isNotEmpty())
        page.ailtnUploadComplete(transaction)
        // Without a signed-in user the events are kept by the unauthenticated analytics manager.
        val events = GlobalServices.userManager.retrieveUnauthenticatedAnalyticsManager().eventStoreManager!!
        assertFalse(events.fetchAllEvents().any { it.eventId in sent })

        // A guest sent through the mobile auth redirect is asked to sign in.
        (shadowOf(webView).getJavascriptInterface("_NativeOAuthBridge") as OauthBridgeInterface).mobileAuthRedirect()
        // The redirect starts its activity asynchronously, and for a guest that activity must be
        // the login screen.
        assertTrue(host.idleUntil { shadowOf(activity).peekNextStartedActivity() != null })
        assertEquals(CommunitiesLoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
