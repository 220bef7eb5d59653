package com.obnerex.community.update

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import com.obnerex.community.TestHost
import com.obnerex.community.TestHost.Companion.webViews
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.ailtn.InternalBridgeJsInterface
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
    fun probe() {
        AppStoreUpdateService.availableUpdate = AppStoreUpdateService.Update(stalenessDays = 5)
        host.awaitStartup()
        val controller = Robolectric.buildActivity(CommunitiesWebviewActivity::class.java).setup()
        val activity = controller.get()
        check(host.idleUntil { activity.webViews().any { shadowOf(it).lastLoadedUrl != null } })
        val webView = activity.webViews().first { shadowOf(it).lastLoadedUrl != null }
        val internal = shadowOf(webView).getJavascriptInterface("_NativeInternalBridge") as InternalBridgeJsInterface
        internal.webAppBootstrapDone("""{"appUpdateConfig":{"enableAppUpdate":true,"gracePeriod":3}}""")
        host.idleUntil(5000) { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        println("PROBE dialog $dialog ${dialog?.let { shadowOf(it).title }} / ${dialog?.let { shadowOf(it).message }} ${dialog?.getButton(DialogInterface.BUTTON_POSITIVE)?.text}")
        dialog?.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
        host.idleUntil(500) { false }
        println("PROBE update ${AppStoreUpdateService.availableUpdate}")
        controller.pause().resume()
        host.idleUntil(1000) { false }
        println("PROBE logs ${ShadowLog.getLogs().filter { it.msg.contains("update", true) }.map { it.msg }}")
        shadowOf(activity).callOnActivityResult(VersionUpdateManager.UPDATE_REQUEST_CODE, Activity.RESULT_CANCELED, null)
        host.idleUntil(1000) { false }
        println("PROBE dialog2 ${ShadowAlertDialog.getLatestAlertDialog() !== dialog}")
    }
}
