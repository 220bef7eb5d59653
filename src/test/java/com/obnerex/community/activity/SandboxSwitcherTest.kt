package com.obnerex.community.activity

import android.view.View
import androidx.databinding.DataBindingUtil
import com.obnerex.community.R
import com.obnerex.community.TestHost
import com.obnerex.community.TestHost.Companion.webViews
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.databinding.SandboxSwitcherScreenBinding
import com.obnerex.community.model.User
import com.obnerex.community.service.AppServices
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SandboxSwitcherTest {
    @get:Rule val host = TestHost()

    @Test
    fun `a custom site is tested, stored and made active, the user logged out and the main screen restarted on it`() {
        host.signIn()
        val activity = Robolectric.buildActivity(SandboxSwitcherActivity::class.java).setup().get()
        val binding = DataBindingUtil.findBinding<SandboxSwitcherScreenBinding>(activity.requireViewById<View>(R.id.coordinator))!!
        assertTrue(host.idleUntil { binding.spinner.adapter?.count == 3 })
        // The third entry's URL field appears only after the selection, so the test waits for it
        // before typing.
        binding.spinner.setSelection(2)
        assertTrue(host.idleUntil { binding.customUrl.visibility == View.VISIBLE })
        val custom = "${host.site.scheme}://${host.site.authority}/custom/"
        binding.customUrl.editText!!.setText(custom)
        binding.switchButton.performClick()

        assertTrue(host.idleUntil { AppServices.sites.active.value?.id == "com.obnerex.custom_site" })
        assertEquals(custom, AppServices.sites.active.value?.url)
        // The site test must have requested /custom/. takeRequest with a zero timeout returns null
        // once the queue is empty, which ends the sequence.
        assertTrue("/custom/" in generateSequence { host.server.server.takeRequest(0, TimeUnit.SECONDS)?.path }.toList())
        assertTrue(host.idleUntil { activity.isFinishing && GlobalServices.userManager.user is User.Guest })
        // The most recent start of the main screen (the logout shows the login page after it).
        val main = generateSequence { shadowOf(activity).nextStartedActivity }
            .first { it.component?.className == CommunitiesWebviewActivity::class.java.name }
        assertTrue(main.getBooleanExtra("com.salesforce.ACTION_RESET_WEBVIEW_IF_NEEDED", false))
        val screen = Robolectric.buildActivity(CommunitiesWebviewActivity::class.java, main).setup().get()
        // The rebuilt main screen loads the custom URL itself rather than the former site.
        assertTrue(host.idleUntil { screen.webViews().any { shadowOf(it).lastLoadedUrl == custom } })
    }
}
