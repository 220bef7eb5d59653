package com.obnerex.community.start

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.service.AppServices
import com.obnerex.standin.StandInServer
import java.net.URI
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebSettings

/**
 * The app's start in its host: Robolectric has created the manifest's Application (CommunitiesApp) before this runs;
 * here the launcher activity is started as Android would, against the stand-in server on the port that the bundled
 * app configuration names, and what the screen holds is printed.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val site = URI(AppServices.facade.servers.first().url)
        val server = StandInServer().start(site.port)
        // The device's WebView: Robolectric's default user agent is that of an Android 4 browser
        ShadowWebSettings.setDefaultUserAgent(WEBVIEW_USER_AGENT)
        // The server is shut down even when start-up throws, which frees the port.
        try {
            val app = RuntimeEnvironment.getApplication()
            val activity = Robolectric.buildActivity(
                CommunitiesWebviewActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName),
            ).setup().get()
            var webView: WebView? = null
            // Polls up to 100 rounds, sleeping 100 ms between them, so roughly 10 s. Even after a
            // WebView has loaded, the earliest break is on round 22 (i = 21), giving late views
            // and text time to appear.
            for (i in 0 until 100) {
                shadowOf(Looper.getMainLooper()).idle()
                // Only a WebView that has been asked to load a URL counts.
                webView = views(activity.window.decorView).filterIsInstance<WebView>().firstOrNull { shadowOf(it).lastLoadedUrl != null }
                if (webView != null && i > 20) break
                Thread.sleep(100)
            }
            println("Screen of ${activity.javaClass.simpleName} (site ${AppServices.sites.active.value?.url}):")
            println("  WebView loaded: ${webView?.let { shadowOf(it).lastLoadedUrl }}")
            views(activity.window.decorView).filterIsInstance<TextView>()
                .filter { it.isShown && it.text.isNotBlank() }
                .forEach { println("  text: ${it.text}") }
        } finally {
            server.shutdown()
        }
    }

    companion object {
        const val WEBVIEW_USER_AGENT =
            "Mozilla/5.0 (Linux; Android 15; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/131.0.6778.135 Mobile Safari/537.36"
    }

    /**
     * Depth-first: the view itself comes before its children.
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()
}
