/*
 * Checks the splash's error bars. A site path failing with 500 leaves the splash up with a retry
 * bar. Retry finishes the activity, and the intent it started builds the next one, where a 503
 * during the connection test gives the not-loaded message. SplashStageFlow is then run by hand for
 * two certificate errors, each of which must stop the stages and show its own message. The fake
 * server's failingPaths map is shared by every request, so each step sets or clears it before the
 * screen reads the site.
 */
package com.obnerex.community.activity

import android.view.View
import com.google.android.material.snackbar.Snackbar
import com.obnerex.community.TestHost
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.errorcheck.UxCheckSnackbar
import com.obnerex.community.l10n.R
import com.obnerex.community.splash.AnchoredSnackbar
import com.obnerex.community.splash.Stage
import com.obnerex.community.testurl.TestConnectionResult
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashErrorsTest {
    @get:Rule val host = TestHost()

    @Test
    fun `a failing site keeps the splash with its reason, and retry restarts the screen`() {
        host.awaitStartup()
        host.server.failingPaths["/community/"] = 500
        val down = Robolectric.buildActivity(CommunitiesWebviewActivity::class.java).setup().get()
        val retry = down.getString(R.string.splash_please_retry_label)
        // Bars read as "message | action", as SitePage.bars builds them, so this matches the retry
        // text together with its button.
        assertTrue(host.idleUntil { "$retry | ${down.getString(R.string.splash_retry_button_title)}" in SitePage(host, down).bars })
        assertEquals(View.VISIBLE, down.binding.splash.visibility)

        // The site's sign-in settings come back but its page still fails: the connection test tells.
        host.server.failingPaths.clear()
        SitePage(host, down).tapAction(retry)
        assertTrue(down.isFinishing)
        // nextStartedActivity is the intent the retry started; building from it does the restart
        // Android would do.
        val activity = Robolectric.buildActivity(CommunitiesWebviewActivity::class.java, shadowOf(down).nextStartedActivity).setup().get()
        // The preload check has its answer; the main thread, not idled, has not yet run the connection test.
        val end = System.currentTimeMillis() + 10_000
        // Waits on real time, up to 10 s in 20 ms steps, because the auth config arrives off the
        // main looper; failing the page only after it is set makes the 503 reach the connection
        // test.
        while (GlobalServices.authConfigUpdater.authConfig.value == null && System.currentTimeMillis() < end) Thread.sleep(20)
        host.server.failingPaths["/community/"] = 503
        val page = SitePage(host, activity)
        assertTrue(host.idleUntil { activity.getString(R.string.ux_problem_community_not_loaded) in page.bars })
        assertEquals(View.VISIBLE, activity.binding.splash.visibility)

        // Certificate failures of the connection test have their own messages.
        for ((error, message) in listOf(
            TestConnectionResult.Error.CertificateChainIncomplete to R.string.playground_validation_error_cert_chain,
            TestConnectionResult.Error.CertificateInvalid to R.string.playground_validation_error_cert_invalid,
        )) {
            val bar = AnchoredSnackbar.make(activity.binding.coordinator, Snackbar.LENGTH_INDEFINITE)
            // A fresh bar and flow for each error, so the bar checked belongs to this error alone.
            val flow = SplashStageFlow(Stage.Error.TestConnectionError(error), Ref.ObjectRef(), activity, bar, UxCheckSnackbar.make(activity, activity.binding.coordinator))
            // handleStage is expected to throw StopStagesException; runCatching captures it so it
            // can be compared instead of failing the test.
            assertTrue(runCatching { runBlocking { flow.handleStage() } }.exceptionOrNull() is StopStagesException)
            assertTrue(host.idleUntil { activity.getString(message) in page.bars })
        }
    }
}
