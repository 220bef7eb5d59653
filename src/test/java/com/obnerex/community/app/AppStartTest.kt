package com.obnerex.community.app

import com.bugsnag.android.Bugsnag
import com.google.firebase.FirebaseApp
import com.obnerex.community.TestHost
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.model.User
import com.obnerex.community.service.AppServices
import com.salesforce.androidsdk.analytics.SalesforceAnalyticsManager
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val host = TestHost()

    private fun events(name: String) =
        SalesforceAnalyticsManager.getUnauthenticatedInstance().eventStoreManager.fetchAllEvents().filter { it.name == name }

    @Test
    fun `a cold start binds the configuration and reaches a ready guest session, a same-version restart does nothing`() {
        host.awaitStartup()
        assertTrue(Bugsnag.isStarted())
        assertTrue(FirebaseApp.getApps(GlobalServices.application).isNotEmpty())
        assertEquals("http://localhost:48080/logs", GlobalServices.facade.appCenter.url)
        assertEquals(GlobalServices.facade.servers.first().url, AppServices.sites.active.value?.url)
        assertTrue(GlobalServices.userManager.ready.value)
        assertEquals(User.Guest, GlobalServices.userManager.user)
        assertTrue(GlobalServices.markerScope.isStarted(GlobalMarker.AppColdStart))
        assertTrue(GlobalServices.markerScope.isStarted(GlobalMarker.NativeLoad))
        assertEquals(1, events("ProcessCreated").size)
        // A new install has no version recorded (0): the user is logged out
        val version = GlobalServices.upgradeManager.upgradeSharedFlow.replayCache.single().second
        assertEquals(0 to version, GlobalServices.upgradeManager.upgradeSharedFlow.replayCache.single())
        assertTrue(host.idleUntil { events("AppLogout").size == 1 })
        assertEquals("user_logout", events("AppLogout").single().attributes.getString("logoutReason"))

        // The next start of the same version: the version recorded above is found, and the user stays
        runBlocking { GlobalServices.upgradeManager.upgrade() }
        assertEquals(version to version, GlobalServices.upgradeManager.upgradeSharedFlow.replayCache.single())
        val restart = CommunitiesAppPresenter(GlobalServices.application).apply { onCreate() }
        assertEquals(URI(host.site.toString()), restart.previousCommunityUrl)
        assertTrue(host.idleUntil { events("ProcessCreated").size == 2 })
        host.idleUntil(1000) { false }
        assertEquals(1, events("AppLogout").size)
    }
}
