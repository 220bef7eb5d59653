/*
 * Exercises the user manager against the host's login server: token refresh and cookies, the
 * front-door path, a user switch, and logouts with biometrics v2 enrolment states. A second test
 * checks that a session observed before its first refresh is published by it. onApp runs each
 * suspend call in AppScope while the looper idles, since the work posts to the main thread. paths
 * drains the recorded server requests, so each step checks only the requests it caused.
 */
package com.obnerex.community.service

import android.webkit.CookieManager
import com.obnerex.community.TestHost
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.data.Logger
import com.obnerex.community.biometricsv2.BiometricsV2Repository
import com.obnerex.community.datastore.globalData
import com.obnerex.community.featureflags.LibraryFeatureFlagsService
import com.obnerex.community.marker.CommunityLogoutReason
import com.obnerex.community.marker.SessionRefreshCause
import com.obnerex.community.model.User
import com.obnerex.community.proto.GlobalData.BiometricsV2EnrollmentStatus
import com.obnerex.community.scopes.AppScope
import com.obnerex.community.sdk.getPref
import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.auth.OAuth2
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @get:Rule val host = TestHost()

    private val userManager get() = GlobalServices.userManager
    private val accounts get() = GlobalServices.sdkManager().userAccountManager

    /** Runs [block] in the app's main scope, as its callers do, while the looper is idled. */
    private fun <T> onApp(block: suspend () -> T): T {
        // The block starts in AppScope rather than inside runBlocking, so main-thread work it
        // posts can run while idleUntil idles; once it has completed, await returns at once or
        // rethrows its failure.
        val result = AppScope.async { block() }
        check(host.idleUntil { result.isCompleted })
        return runBlocking { result.await() }
    }

    /**
     * A zero timeout returns null as soon as the queue is empty, which ends the sequence; each
     * call consumes the requests it returns.
     */
    private fun paths() = generateSequence { host.server.server.takeRequest(0, TimeUnit.SECONDS) }.map { it.path!! }.toList()

    @Test
    fun `the session refreshes its token and cookies, follows a user switch and logs out to a guest's rebuilt screen, keeping an accepted enrolment`() {
        host.awaitStartup()
        assertTrue(userManager.user is User.Guest)
        // Cookies are read for the site without its trailing slash.
        val site = host.site.toString().trimEnd('/')
        val path = host.site.path
        val login = host.signIn()
        val main = Robolectric.buildActivity(CommunitiesWebviewActivity::class.java, shadowOf(login.get()).nextStartedActivity).setup()
        val signedIn = accounts.currentUser!!
        // Discards the requests made during sign-in.
        paths()

        // A token refresh through the login server, then the new session cookie
        onApp { userManager.setCookies(SessionRefreshCause.OAuthBridgeInterface) }
        val token = accounts.currentUser!!.authToken!!
        assertNotEquals(signedIn.authToken, token)
        assertTrue("${path}services/oauth2/token" in paths())
        assertTrue(CookieManager.getInstance().getCookie(site).contains("sid=$token"))
        // The logged-in user's bundle holds the refreshed token as well.
        assertEquals(token, UserAccount((userManager.user as User.LoggedIn).bundle).authToken)
        // The next refresh goes through the front door once
        onApp { userManager.setCookies(SessionRefreshCause.OAuthBridgeInterface) }
        assertTrue(paths().any { it.startsWith("${path}secur/frontdoor.jsp?") && "sid=$token" in it })

        // Another user signs in: the main screen is built again for them
        host.server.users["other@example.com"] = "secret"
        // The server accepts the second account and reports the opt-in biometrics attribute, which
        // later steps wait for.
        host.server.customAttributes["ENABLE_OPT_IN_BIOMETRIC_LOGIN"] = "true"
        val beforeSwitch = main.get()
        host.signIn("other@example.com")
        // The old screen is destroyed, and the controller now holds a new instance.
        assertTrue(host.idleUntil { beforeSwitch.isDestroyed && main.get() !== beforeSwitch })

        // Logout with biometrics v2 on: a refused enrolment is forgotten, the user becomes a guest without cookies
        check(host.idleUntil { getPref("ENABLE_OPT_IN_BIOMETRIC_LOGIN") == "true" })
        LibraryFeatureFlagsService.updateGaterFlags(mapOf("BiometricsV2" to JsonPrimitive(true)))
        val repository = BiometricsV2Repository(GlobalServices.application.globalData)
        // DENIED is stored before logout and must read NONE after it.
        onApp { repository.persistBiometricsV2Enrollment(BiometricsV2EnrollmentStatus.DENIED) }
        val beforeLogout = main.get()
        onApp { userManager.logout(null, false, CommunityLogoutReason(OAuth2.LogoutReason.USER_LOGOUT)) }
        assertTrue(host.idleUntil { main.get() !== beforeLogout })
        assertNull(accounts.currentUser)
        assertTrue(userManager.user is User.Guest)
        assertNull(CookieManager.getInstance().getCookie(site))
        assertEquals(BiometricsV2EnrollmentStatus.NONE, onApp { repository.biometricsV2EnrollmentStatus().first() })
        // The revoke call can arrive after logout returns, so the test waits for it.
        assertTrue(host.idleUntil { "${path}services/oauth2/revoke" in paths() })

        // An accepted enrolment outlives the logout
        host.signIn("other@example.com")
        check(host.idleUntil { getPref("ENABLE_OPT_IN_BIOMETRIC_LOGIN") == "true" })
        onApp { repository.persistBiometricsV2Enrollment(BiometricsV2EnrollmentStatus.ACCEPTED) }
        onApp { userManager.logout(null, false, CommunityLogoutReason(OAuth2.LogoutReason.USER_LOGOUT)) }
        // ACCEPTED is kept through the logout.
        assertEquals(BiometricsV2EnrollmentStatus.ACCEPTED, onApp { repository.biometricsV2EnrollmentStatus().first() })
    }

    @Test
    fun `a session observed before its first refresh is published by it and keeps its client on the next tick`() {
        host.awaitStartup()
        // The refresh loop that the observation starts waits until the observer has seen the initial value
        val seen = CountDownLatch(1)
        // Delegates to the app's logger, but an info line starting with Checking blocks the
        // refresh loop on the latch until the test has read the first value.
        val logger = object : Logger by GlobalServices.logger {
            override fun i(message: String, throwable: Throwable?) = if (message.startsWith("Checking")) seen.await() else Unit
        }
        // A new manager, so no refresh has run for it yet.
        val fresh = CommunityUserManager(GlobalServices.sdkManager(), logger, GlobalServices.markerScope)
        onApp { fresh.getSessionUpdates().first() }
        seen.countDown()
        // The first refresh publishes the session; the second is the next tick, after which the
        // client must still be there.
        repeat(2) { onApp { fresh.refresh() } }
        // filterNotNull skips any null value, and withTimeout fails the call after 5000 ms.
        val session = onApp { withTimeout(5_000) { fresh.getSessionUpdates().filterNotNull().first() } }
        assertNotNull(session.restClient)
    }
}
