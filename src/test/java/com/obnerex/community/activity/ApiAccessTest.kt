package com.obnerex.community.activity

import android.os.Looper
import com.obnerex.community.TestHost
import com.obnerex.community.activity.model.Experience
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.l10n.R
import com.obnerex.community.model.User
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ApiAccessTest {
    @get:Rule val host = TestHost()

    @Test
    fun `a signed-in user's site opens through the front door, API access off shows its message, a failed check signs out`() {
        // This is the intent the login activity started for the main screen, and both main screens
        // below start from it.
        val main = shadowOf(host.signIn().get()).nextStartedActivity
        host.server.apiEnabled = false
        val activity = Robolectric.buildActivity(CommunitiesWebviewActivity::class.java, main).setup().get()
        val page = SitePage(host, activity)
        val url = page.awaitLoad()
        assertTrue(url, url.startsWith("${host.site.toString().trimEnd('/')}/secur/frontdoor.jsp?"))
        val disabled = activity.getString(R.string.ux_problem_api_access_disabled)
        assertTrue(host.idleUntil { activity.viewModel.experience.value == Experience.SplashDismissed })
        // Moves the looper clock one second on, so delayed main-thread work runs before the bars
        // are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(host.idleUntil { disabled in page.bars })
        assertTrue(GlobalServices.userManager.user is User.LoggedIn)

        host.server.apiEnabled = true
        // Any request under this path now gets a 500.
        host.server.failingPaths["/community/services/data/"] = 500
        Robolectric.buildActivity(CommunitiesWebviewActivity::class.java, main).setup()
        assertTrue(host.idleUntil { GlobalServices.userManager.user is User.Guest })
    }
}
