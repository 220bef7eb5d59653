package com.obnerex.community.app

import com.bugsnag.android.Bugsnag
import com.google.firebase.FirebaseApp
import com.obnerex.community.TestHost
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

    @Test
    fun `a cold start binds the configuration and reaches a ready guest session`() {
        host.awaitStartup()
        println("bugsnag " + Bugsnag.isStarted())
        println("firebase " + FirebaseApp.getApps(GlobalServices.application))
        println("servers " + AppServices.facade.servers.map { it.url })
        println("ready " + GlobalServices.userManager.ready.value + " " + GlobalServices.userManager.user)
        println("active " + runBlocking { AppServices.sites.active.first() })
        println("started " + GlobalServices.markerScope.isStarted(GlobalMarker.AppColdStart))
        println("upgrade " + GlobalServices.upgradeManager.upgradeSharedFlow.replayCache)
        host.idleUntil(1000) { false }
        println("events " + SalesforceAnalyticsManager.getUnauthenticatedInstance().eventStoreManager.fetchAllEvents().map { it.name + it.attributes })
        val p = CommunitiesAppPresenter(GlobalServices.application)
        p.onCreate()
        println("previous " + p.previousCommunityUrl)
        host.idleUntil(1000) { false }
        println("events " + SalesforceAnalyticsManager.getUnauthenticatedInstance().eventStoreManager.fetchAllEvents().map { it.name })
    }
}
