/*
 * Checks what a cold start sets up and that a second start of the same version changes nothing.
 * After startup, crash reporting and Firebase are running, the active site is the first configured
 * server, the guest session is ready and the start markers run. The upgrade flow's replayed pair
 * of (recorded, current) versions decides the logout: 0 to current logs out once. A second
 * upgrade() gives current to current, after which a new presenter's onCreate adds a ProcessCreated
 * event but no AppLogout and keeps the stored enrolment count.
 */
package com.obnerex.community.app

import com.bugsnag.android.Bugsnag
import com.google.firebase.FirebaseApp
import com.obnerex.community.TestHost
import com.obnerex.community.datastore.globalData
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.model.User
import com.obnerex.community.service.AppServices
import com.salesforce.androidsdk.analytics.SalesforceAnalyticsManager
import kotlinx.coroutines.flow.first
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
        val app = GlobalServices.application
        assertTrue(Bugsnag.isStarted())
        assertTrue(FirebaseApp.getApps(app).isNotEmpty())
        assertEquals("http://localhost:48080/logs", GlobalServices.facade.appCenter.url)
        assertEquals(GlobalServices.facade.servers.first().url, AppServices.sites.active.value?.url)
        assertTrue(GlobalServices.userManager.ready.value)
        assertEquals(User.Guest, GlobalServices.userManager.user)
        assertTrue(GlobalServices.markerScope.isStarted(GlobalMarker.AppColdStart))
        assertTrue(GlobalServices.markerScope.isStarted(GlobalMarker.NativeLoad))
        // Exactly one here; the restart below must bring it to two.
        assertEquals(1, events("ProcessCreated").size)
        // A new install has no version recorded (0): the user is logged out
        val version = app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode.toInt()
        assertEquals(0 to version, GlobalServices.upgradeManager.upgradeSharedFlow.replayCache.single())
        assertTrue(host.idleUntil { events("AppLogout").size == 1 })
        assertEquals("user_logout", events("AppLogout").single().attributes.getString("logoutReason"))

        // The next start of the same version finds the version recorded above: no logout, and none of an upgrade's resets
        runBlocking {
            // A count of 3 is stored so that any reset by the upgrade would show as a different
            // value at the end.
            app.globalData.updateData { it.toBuilder().setBiometricsV2EnrollmentDialogShowCount(3).build() }
            GlobalServices.upgradeManager.upgrade()
        }
        assertEquals(version to version, GlobalServices.upgradeManager.upgradeSharedFlow.replayCache.single())
        val restart = CommunitiesAppPresenter(app).apply { onCreate() }
        assertEquals(host.site, restart.previousCommunityUrl)
        assertTrue(host.idleUntil { events("ProcessCreated").size == 2 })
        // Idles a full second with a condition that never holds, giving a late logout time to be
        // recorded before the count is checked.
        host.idleUntil(1000) { false }
        assertEquals(1, events("AppLogout").size)
        assertEquals(3, runBlocking { app.globalData.data.first().biometricsV2EnrollmentDialogShowCount })
    }
}
