/*
 * Checks the custom site field of the sandbox switcher. A URL with a space shows the invalid-URL
 * error. A site whose path answers 503 shows the load error, while the main site stays active and
 * the screen stays open. With the /s switch on, a URL typed as /custom/s is tested and stored as
 * /custom/s/ with hasSlashS set.
 */
package com.obnerex.community.activity

import android.view.View
import androidx.databinding.DataBindingUtil
import com.obnerex.community.R
import com.obnerex.community.TestHost
import com.obnerex.community.databinding.SandboxSwitcherScreenBinding
import com.obnerex.community.service.AppServices
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CustomSiteEntryTest {
    @get:Rule val host = TestHost()

    @Test
    fun `a bad or failing URL shows its error, a site under slash-s is tested and stored there`() {
        host.awaitStartup()
        val activity = Robolectric.buildActivity(SandboxSwitcherActivity::class.java).setup().get()
        val binding = DataBindingUtil.findBinding<SandboxSwitcherScreenBinding>(activity.requireViewById<View>(R.id.coordinator))!!
        // Waits for the spinner's three entries, then picks the third, which shows the custom URL
        // field.
        assertTrue(host.idleUntil { binding.spinner.adapter?.count == 3 })
        binding.spinner.setSelection(2)
        val origin = "${host.site.scheme}://${host.site.authority}"
        fun submit(url: String, error: String?): Boolean {
            binding.customUrl.editText!!.setText(url)
            binding.switchButton.performClick()
            // Returns true once the field shows the expected error (null for none) and the view
            // model has finished testing. It returns false after the default ten seconds.
            return host.idleUntil { binding.customUrl.error?.toString() == error && binding.viewModel!!.isTesting().value == false }
        }

        assertTrue(submit("$origin/a site", "Enter a valid site URL."))
        host.server.failingPaths["/down/"] = 503
        assertTrue(submit("$origin/down/", "The selected site couldn't be loaded."))
        assertEquals("com.obnerex.main", AppServices.sites.active.value?.id)
        assertFalse(activity.isFinishing)

        // With the /s switch on, the site is tested and stored at its /s/ page, typed with /s or without.
        binding.containsSlashS.isChecked = true
        assertTrue(submit("$origin/custom/s", null))
        assertTrue(host.idleUntil { AppServices.sites.active.value?.id == "com.obnerex.custom_site" })
        // Drains the server's recorded requests without waiting, since the sequence ends at the
        // first null. The site test must have fetched /custom/s/.
        assertTrue("/custom/s/" in generateSequence { host.server.server.takeRequest(0, TimeUnit.SECONDS)?.path }.toList())
        val site = AppServices.sites.active.value!!
        assertEquals("$origin/custom/s/", site.url)
        assertTrue(site.hasSlashS)
    }
}
