/*
 * Drives the page-facing native bridge of the main WebView screen under Robolectric. It starts the
 * screen, replays the page's boot steps by hand, then calls invokeNative for several actions and
 * checks each action's effect along with the JavaScript that settles the returned promise. Each
 * resolve or reject script is matched by its promise id through host.ran, so a settle for another
 * id fails. _NativeBridge is looked up only after onPageStarted, the injected bridge script and
 * webAppBootstrapDone, in the order the page itself goes through.
 */
package com.obnerex.community.bridge

import android.content.Intent
import com.obnerex.community.R
import com.obnerex.community.TestHost
import com.obnerex.community.TestHost.Companion.webViews
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.ailtn.InternalBridgeJsInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    @get:Rule val host = TestHost()

    @Test
    fun `invokeNative settles the page's promise after the action, and rejects bad calls`() {
        val sso = "https://idp.example.com/sso/start"
        // Registers an auth provider whose start URL the navigateToExternalURL action must
        // recognise, so that URL leaves the app for the browser even with a query appended.
        host.server.authProviders["Idp"] = sso
        host.awaitStartup()
        val activity = Robolectric.buildActivity(CommunitiesWebviewActivity::class.java).setup().get()
        // Waits for both the first page load and authConfig, so the provider registered above is
        // known by the time the first action runs.
        assertTrue(host.idleUntil { activity.webViews().any { shadowOf(it).lastLoadedUrl != null } && activity.authConfig != null })
        val webView = activity.webViews().first()
        val client = shadowOf(webView).webViewClient
        val page = shadowOf(webView).getJavascriptInterface("_NativeInternalBridge") as InternalBridgeJsInterface
        // Replays the page start by hand, then requires that the bridge definition script has run
        // in the WebView before the page reports its bootstrap as done.
        client.onPageStarted(webView, shadowOf(webView).lastLoadedUrl, null)
        host.ran(webView, "window._NativeBridge = {")
        page.webAppBootstrapDone(null)
        val bridge = shadowOf(webView).getJavascriptInterface("_NativeBridge") as BridgeJsInterface

        // An SSO URL opens in the device's browser.
        var promise = bridge.invokeNative("navigateToExternalURL", """{"url":"$sso?app=1"}""")
        // The resolve script for this promise's id must have run before the started intent is
        // read, so the action has completed when the promise settles.
        host.ran(webView, "_NativeBridge.resolve('${promise.id()}')")
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("$sso?app=1", browser.dataString)

        // Another URL is loaded in the tab.
        val topics = "${host.site}topics"
        promise = bridge.invokeNative("navigateToExternalURL", """{"url":"$topics"}""")
        host.ran(webView, "_NativeBridge.resolve('${promise.id()}')")
        assertEquals(topics, shadowOf(webView).lastLoadedUrl)
        // An outside URL goes where the URL rules send a link, not into the tab.
        promise = bridge.invokeNative("navigateToExternalURL", """{"url":"https://news.example.org/a"}""")
        host.ran(webView, "_NativeBridge.resolve('${promise.id()}')")
        // Unlike the tab case, the outside URL is routed through the link rules asynchronously, so
        // the test idles until an activity is started, and the tab still shows topics afterwards.
        assertTrue(host.idleUntil { shadowOf(activity).peekNextStartedActivity() != null })
        assertEquals("https://news.example.org/a", shadowOf(activity).nextStartedActivity.dataString)
        assertEquals(topics, shadowOf(webView).lastLoadedUrl)

        // A guest's download is answered with the sign-in hint.
        promise = bridge.invokeNative("downloadFile", """{"recordId":"069000000000001AAA","fieldId":"ContentVersion.VersionData"}""")
        // The screen was started without sign-in, yet the call still resolves; the refusal appears
        // only as the sign-in toast.
        host.ran(webView, "_NativeBridge.resolve('${promise.id()}')")
        assertTrue(host.idleUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.download_login_required) })

        // Bad JSON, data of another action and an unknown action reject with their reason.
        for ((name, data, reason) in listOf(
            Triple("downloadFile", "{recordId", ""),
            Triple("downloadFile", """{"url":"$topics"}""", "not a \\\"downloadFile\\\" action"),
            Triple("openRecord", "{}", "No action \\\"openRecord\\\" found."),
        )) {
            // Each case must reject rather than resolve, with the reject script found by the
            // promise's id.
            promise = bridge.invokeNative(name, data)
            val script = host.ran(webView, "_NativeBridge.reject('${promise.id()}'")
            // The reason is matched as it appears inside the script's JSON string, with escaped
            // quotes; the empty reason of the bad-JSON case only requires that some message object
            // is present.
            assertTrue(script, script.contains("{\"message\":\"") && script.contains(reason))
        }
    }
}
