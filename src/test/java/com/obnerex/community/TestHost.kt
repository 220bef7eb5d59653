package com.obnerex.community

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.obnerex.community.activity.CommunitiesLoginActivity
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.model.User
import com.obnerex.community.service.AppServices
import com.obnerex.standin.StandInServer
import java.net.URI
import java.time.Duration
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebSettings

/**
 * The host's part that tests share: the stand-in server on the port the bundled app configuration names, a current
 * WebView on the device, and the main looper driven while the app's background work runs.
 */
class TestHost : ExternalResource() {
    lateinit var server: StandInServer
    /**
     * Read on each access from the first server of the bundled configuration.
     */
    val site: URI get() = URI(AppServices.facade.servers.first().url)

    override fun before() {
        server = StandInServer().start(site.port)
        ShadowWebSettings.setDefaultUserAgent(WEBVIEW_USER_AGENT)
        // Setting the system property log routes Robolectric's log to standard output.
        if (System.getProperty("log") != null) org.robolectric.shadows.ShadowLog.stream = System.out
    }

    override fun after() = server.shutdown()

    /**
     * Idles the main looper until [condition] holds or [timeoutMs] passes; returns the condition. The looper's clock
     * moves on with real time, so the app's delayed main-thread work (a coroutine's delay on the main dispatcher) runs.
     */
    fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean): Boolean {
        // The timeout is in wall time. Each round advances the looper by 50 ms and then sleeps 50
        // ms, so the looper's clock keeps pace with real time.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // The condition is checked after idling, so at least one round runs, even when
            // timeoutMs is 0.
            if (condition()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(50)
        }
    }

    /**
     * Waits for the app's start-up work: the version check (a first launch logs the user out) and the active site
     * bound as the login server.
     */
    fun awaitStartup() {
        // Start-up is done when the version check has emitted (its replay cache holds a value) and
        // a login server is selected.
        check(idleUntil {
            GlobalServices.upgradeManager.upgradeSharedFlow.replayCache.isNotEmpty() &&
                GlobalServices.sdkManager().loginServerManager.selectedLoginServer != null
        }) { "start-up did not finish" }
        // The condition never holds, so this always idles the full 500 ms, letting work queued
        // after start-up run.
        idleUntil(500) { false }
    }

    /**
     * The callback that ran last answered, so the same evaluation is never answered twice.
     */
    private var answered: Any? = null

    /** Runs [webView]'s latest script, not yet answered, once it holds [part], without error; returns the script. */
    fun ran(webView: WebView, part: String): String {
        check(idleUntil {
            // Compared by identity: each evaluation brings a new callback object, even when its
            // script text repeats.
            shadowOf(webView).lastEvaluatedJavascript?.contains(part) == true && shadowOf(webView).lastEvaluatedJavascriptCallback !== answered
        }) { "no script with $part" }
        // Answers with the JSON text "null", as a script that returns nothing would.
        answered = shadowOf(webView).lastEvaluatedJavascriptCallback.also { it.onReceiveValue("null") }
        return shadowOf(webView).lastEvaluatedJavascript
    }

    /**
     * Signs [username] in through the login activity: the authorize page it loads is posted with the password, as the
     * user would, and the login WebView is driven to the callback URL the server redirects to.
     */
    fun signIn(username: String = "user@example.com"): ActivityController<CommunitiesLoginActivity> {
        awaitStartup()
        val login = Robolectric.buildActivity(CommunitiesLoginActivity::class.java).setup()
        val webView = login.get().findViewById<WebView>(com.salesforce.androidsdk.R.id.sf__oauth_webview)
        check(idleUntil { shadowOf(webView).lastLoadedUrl != null }) { "no login page" }
        val authorize = shadowOf(webView).lastLoadedUrl
        // Redirects are not followed, so the callback URL stays in the Location header and is
        // never requested here.
        val response = OkHttpClient.Builder().followRedirects(false).build().newCall(
            Request.Builder().url(authorize)
                .post(FormBody.Builder().add("username", username).add("password", server.users.getValue(username)).build())
                .build(),
        ).execute()
        // The callback reaches the login WebView's client as a followed link would. The !! throws
        // if the server answered without a redirect.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, linkTo(response.header("Location")!!))
        check(idleUntil { GlobalServices.userManager.user is User.LoggedIn }) { "not signed in" }
        return login
    }

    companion object {
        /** A current device WebView; Robolectric's default user agent is that of an Android 4 browser. */
        const val WEBVIEW_USER_AGENT =
            "Mozilla/5.0 (Linux; Android 15; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/131.0.6778.135 Mobile Safari/537.36"

        fun views(view: View): List<View> =
            listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

        /** A link the page follows, as the WebView hands it to its client. */
        fun linkTo(url: String) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            // Shaped as a main-frame link the user tapped, not a redirect.
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }

        fun Activity.webViews() = views(window.decorView).filterIsInstance<WebView>()
    }
}
