/*
 * Checks the in-app update flow. An update 5 days stale is made available before startup, and the
 * page's bootstrap JSON enables updates with a 3-day grace period, so the update dialog appears.
 * Accepting it marks the update in progress. Pausing and resuming logs that the update is taken up
 * again, and a cancelled result offers the dialog again. Last, three configurations that must
 * offer nothing are checked directly, and the latest dialog must stay the same.
 */
package com.obnerex.community.update

import android.app.Activity
import android.content.DialogInterface
import com.obnerex.community.R
import com.obnerex.community.TestHost
import com.obnerex.community.TestHost.Companion.webViews
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.ailtn.InternalBridgeJsInterface
import com.obnerex.community.navigation.AppUpdateConfig
import com.obnerex.community.service.AppServices
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    @get:Rule val host = TestHost()

    @Test
    fun `the page's update config offers the store's update, which resumes and is offered again when cancelled`() {
        // Set before startup, so the update is already available when the page's config arrives.
        AppStoreUpdateService.availableUpdate = AppStoreUpdateService.Update(stalenessDays = 5)
        host.awaitStartup()
        val controller = Robolectric.buildActivity(CommunitiesWebviewActivity::class.java).setup()
        val activity = controller.get()
        assertTrue(host.idleUntil { activity.webViews().any { shadowOf(it).lastLoadedUrl != null } })
        val page = shadowOf(activity.webViews().first()).getJavascriptInterface("_NativeInternalBridge") as InternalBridgeJsInterface
        // A grace period of 3 is below the staleness of 5, so the update is offered.
        page.webAppBootstrapDone("""{"appUpdateConfig":{"enableAppUpdate":true,"gracePeriod":3}}""")

        assertTrue(host.idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null })
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.app_update_title), shadowOf(dialog).title)
        assertEquals(activity.getString(R.string.app_update_message, activity.getString(R.string.app_name)), shadowOf(dialog).message)
        assertEquals(activity.getString(R.string.app_update_later), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The positive button starts the update; the test idles until it is in progress.
        assertTrue(host.idleUntil { AppStoreUpdateService.availableUpdate?.inProgress == true })

        // Back from the store's screen, the update in progress is taken up again.
        controller.pause().resume()
        assertTrue(host.idleUntil { ShadowLog.getLogs().any { it.msg == "Resuming the app update in progress" } })
        // A cancelled result for the update request code leads to a new dialog.
        shadowOf(activity).callOnActivityResult(VersionUpdateManager.UPDATE_REQUEST_CODE, Activity.RESULT_CANCELED, null)
        assertTrue(host.idleUntil { ShadowAlertDialog.getLatestAlertDialog() !== dialog })

        // No config, updates off, or a version younger than the grace period: nothing is offered.
        val shown = ShadowAlertDialog.getLatestAlertDialog()
        // No config, updates disabled, and a grace period of 6, which exceeds the staleness of 5.
        for (config in listOf(null, AppUpdateConfig(enableAppUpdate = false), AppUpdateConfig(true, gracePeriod = 6))) {
            AppServices.createVersionUpdateManager(config).checkForUpdate(activity)
        }
        // The same instance means none of the three showed a dialog.
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog())
    }
}
