/*
 * Follows performance markers from the marker scope into the unauthenticated analytics event
 * store, then to the page and the server. A start-and-end pair is stored with its duration. The
 * FAB makes the main screen evaluate sendAiltnEvents in the WebView, and a reported upload failure
 * leaves the events stored. After sign-in, stopping both activities sends the app to the
 * background, which posts the events to the analytics-logging endpoint and empties the user's
 * store. The startup provider is set up first so that this background step is observed.
 */
package com.obnerex.community.ailtn

import android.os.Looper
import androidx.startup.InitializationProvider
import com.obnerex.community.TestHost
import com.obnerex.community.TestHost.Companion.webViews
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.activity.SitePage
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.featureflags.FeatureFlagName
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.duration
import com.obnerex.community.service.AppServices
import com.salesforce.androidsdk.analytics.SalesforceAnalyticsManager
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InstrumentationTest {
    @get:Rule val host = TestHost()

    @Test
    fun `markers are stored as events, sent to the page on the FAB and published on background`() {
        // Android starts the manifest's providers (the process lifecycle among them); Robolectric does not
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.obnerex.community.androidx-startup")
        host.awaitStartup()
        val store = SalesforceAnalyticsManager.getUnauthenticatedInstance().eventStoreManager
        fun stored(name: String) = store.fetchAllEvents().any { it.name == name }
        // With startOffset = 40 the stored duration must be at least 40, even though end follows
        // start at once.
        GlobalServices.markerScope.start(GlobalMarker.TabLoadStarted, startOffset = 40)
        GlobalServices.markerScope.end(GlobalMarker.TabLoadStarted)
        assertTrue(store.fetchAllEvents().single { it.name == "TabLoadStarted" }.duration >= 40)

        AppServices.featureFlags.setInMemoryValue(FeatureFlagName.SNAPSHOT_DETECTION, true)
        val main = Robolectric.buildActivity(CommunitiesWebviewActivity::class.java).setup()
        assertTrue(host.idleUntil { main.get().webViews().any { shadowOf(it).lastLoadedUrl != null } })
        val webView = main.get().webViews().first()
        val bridge = shadowOf(webView).getJavascriptInterface("_NativeInternalBridge") as InternalBridgeJsInterface
        main.get().viewModel.onFabButtonClick()
        // Matches a call that carries the event and ends with a 36-character id of hex digits and
        // dashes, the length of a UUID string.
        val upload = Regex("sendAiltnEvents\\(.*TabLoadStarted.*, '[0-9a-f-]{36}'\\)")
        assertTrue(host.idleUntil { upload.containsMatchIn(shadowOf(webView).lastEvaluatedJavascript.orEmpty()) })
        // The page reports the upload failed, so the event must still be in the store.
        bridge.ailtnUploadFailed("offline")
        assertTrue(stored("TabLoadStarted"))
        // The page's bootstrap ends the splash's markers and marks snapshot detection, each with the site's type.
        SitePage(host, main.get()).bootstrap(null)
        assertTrue(host.idleUntil {
            listOf("SplashLoad", "SnapshotDetection").all { n -> store.fetchAllEvents().any { it.name == n && it.attributes.has("communityType") } }
        })

        val login = host.signIn()
        GlobalServices.markerScope.mark(GlobalMarker.TabLoadCompleted)
        login.pause().stop()
        main.pause().stop()
        // A second of looper time lets the background work post its request before the server is
        // polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Takes recorded requests, waiting up to 5 s for each, until the analytics one;
        // takeRequest gives null on time-out, which ends the sequence, and first then throws.
        val publish = generateSequence { host.server.server.takeRequest(5, TimeUnit.SECONDS) }
            .first { it.path!!.endsWith("/connect/proxy/app-analytics-logging") }
        assertTrue(publish.body.readUtf8().contains("TabLoadCompleted"))
        val user = SalesforceAnalyticsManager.getInstance(GlobalServices.sdkManager().userAccountManager.currentUser!!)
        assertTrue(host.idleUntil { user.eventStoreManager.fetchAllEvents().none { it.name == "TabLoadCompleted" } })
    }
}
