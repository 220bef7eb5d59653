package com.obnerex.community.downloads

import android.app.DownloadManager
import android.content.Context
import com.obnerex.community.TestHost
import com.obnerex.community.TestHost.Companion.webViews
import com.obnerex.community.activity.CommunitiesLoginActivity
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.bridge.BridgeJsInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    @get:Rule val host = TestHost()

    private val downloads
        get() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)

    @Test
    fun `a guest's download from the page asks for sign-in and downloads nothing`() {
        host.awaitStartup()
        val activity = Robolectric.buildActivity(CommunitiesWebviewActivity::class.java).setup().get()
        check(host.idleUntil { activity.webViews().any { shadowOf(it).lastLoadedUrl != null } })
        val bridge = shadowOf(activity.webViews().first()).getJavascriptInterface("_NativeBridge") as BridgeJsInterface
        bridge.invokeNative("downloadFile", """{"recordId":"068000000000001AAA"}""")
        assertTrue(host.idleUntil { ShadowToast.showedToast("Sign in to download this file.") })
        assertTrue(host.idleUntil {
            shadowOf(activity).nextStartedActivity?.component?.className == CommunitiesLoginActivity::class.java.name
        })
        assertEquals(0, downloads.requestCount)
    }
}
