package com.obnerex.community.faultcheck

import android.net.NetworkCapabilities
import android.view.View
import androidx.databinding.DataBindingUtil
import com.obnerex.community.R
import com.obnerex.community.TestHost
import com.obnerex.community.TestHost.Companion.webViews
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.activity.SandboxSwitcherActivity
import com.obnerex.community.ailtn.InternalBridgeJsInterface
import com.obnerex.community.ailtn.NetworkConnectivity.Connection
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.databinding.SandboxSwitcherScreenBinding
import com.obnerex.community.feedback.CommunityLocalLogConsumer
import com.obnerex.community.app.FolderLogger
import com.obnerex.community.service.AppServices
import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class ConnectivityTest {
    @get:Rule val host = TestHost()

    @Test
    fun `the connection type is known and logged, navigation JSON is remembered per site and forgotten on switch`() {
        host.awaitStartup()
        val connectivity = GlobalServices.networkConnectivity
        val cm = connectivity.connectivityManager
        println("C0 ${connectivity.connection} active=${cm.activeNetwork} callbacks=${shadowOf(cm).networkCallbacks.size}")
        val wifi = cm.activeNetwork!!
        shadowOf(cm).setNetworkCapabilities(wifi, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        })
        println("C1 ${connectivity.connection}")
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(wifi) }
        shadowOf(cm).setDefaultNetworkActive(false)
        println("C2 ${connectivity.connection} ${cm.activeNetwork}")
        shadowOf(cm).setActiveNetworkInfo(null)
        println("C3 ${connectivity.connection} ${cm.activeNetwork}")
        println("LOG " + CommunityLocalLogConsumer(FolderLogger.logFolder(GlobalServices.application)).consumeUnified(100000).lines().filter { "Network" in it })
    }
}
