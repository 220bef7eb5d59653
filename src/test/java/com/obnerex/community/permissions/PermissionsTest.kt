/*
 * Checks how the web screen's chrome client handles page permission requests, a file input and
 * geolocation, and the prompts the app raises after sign-in. Each request first shows a Compose
 * disclosure, found through the semantics tree. Tapping Continue makes the activity ask Android,
 * and answer plays Android's permission screen by returning a result for the last permission
 * intent. PageRequest plays the WebView's request and records what the chrome client grants or
 * denies, so each step waits on that record or on a callback while the looper idles.
 */
package com.obnerex.community.permissions

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.webkit.PermissionRequest
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.obnerex.community.TestHost
import com.obnerex.community.TestHost.Companion.views
import com.obnerex.community.TestHost.Companion.webViews
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.ailtn.InternalBridgeJsInterface
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionsTest {
    @get:Rule val host = TestHost()

    /** A page's request as the WebView hands it to the chrome client; it records the answer. */
    private class PageRequest(private val resources: Array<String>) : PermissionRequest() {
        // Null means no answer yet, and deny records an empty array, so a test can tell a refusal
        // (size 0) from no answer at all.
        var answer: Array<String>? = null
        // Every request reports the test site as its origin.
        override fun getOrigin(): Uri = Uri.parse("http://localhost:48080/community/")
        override fun getResources() = resources
        override fun grant(resources: Array<String>) { answer = resources }
        override fun deny() { answer = emptyArray() }
    }

    /**
     * First idles the main looper for 100 ms so pending composition settles, then gathers
     * semantics nodes from every Compose root in the window and keeps those whose Text holds
     * exactly the given text.
     */
    private fun Activity.nodes(text: String): List<SemanticsNode> {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return views(window.decorView).filterIsInstance<RootForTest>().flatMap { it.semanticsOwner.getAllSemanticsNodes(true) }
            .filter { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }
    }

    /**
     * single fails unless exactly one node carries the text; its click action is invoked directly,
     * without a touch event.
     */
    private fun Activity.tap(text: String) = nodes(text).single().config[SemanticsActions.OnClick].action!!.invoke()

    /** Android's permission screen answers the pending request: [granted] permissions are given, the others refused. */
    private fun Activity.answer(vararg granted: String) {
        // Drains the whole started-for-result queue and keeps the last permission intent; last
        // throws if none was started. Because the queue ends up empty, the next launch a test
        // reads is a new one.
        val asked = generateSequence { shadowOf(this).nextStartedActivityForResult }
            .last { it.intent.action == "android.content.pm.action.REQUEST_PERMISSIONS" }.intent
        val names = asked.getStringArrayExtra(NAMES)!!
        // Also grants in the shadow application, so later permission checks by the app match the
        // returned result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*granted)
        // Each asked name is GRANTED only if it was passed in; with no arguments every name is
        // denied.
        val results = names.map { if (it in granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        // The result uses the platform's names and results extras, which the activity's result
        // handling reads.
        shadowOf(this).receiveResult(asked, Activity.RESULT_OK, Intent().putExtra(NAMES, names).putExtra(RESULTS, results.toIntArray()))
    }

    @Test
    fun `the page's and the signed-in app's permission requests show their disclosures, then ask Android, and the answers go back`() {
        host.awaitStartup()
        // Built before sign-in, so this is a guest's web screen.
        val activity = Robolectric.buildActivity(CommunitiesWebviewActivity::class.java).setup().get()
        // Waits until a WebView has loaded a URL, so its chrome client is set; check throws
        // IllegalStateException rather than an assertion error on timeout.
        check(host.idleUntil { activity.webViews().any { shadowOf(it).lastLoadedUrl != null } })
        val chrome = shadowOf(activity.webViews().first()).webChromeClient

        val camera = PageRequest(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        chrome.onPermissionRequest(camera)
        assertTrue(host.idleUntil { activity.nodes("Allow camera access").isNotEmpty() })
        // Only the disclosure is showing; Android has not been asked before Continue.
        assertNull(shadowOf(activity).lastRequestedPermission)
        activity.tap("Continue")
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        activity.answer(Manifest.permission.CAMERA)
        // The answer reaches the request asynchronously, so the test idles until it is recorded.
        assertTrue(host.idleUntil { camera.answer != null })
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), camera.answer)
        assertTrue(activity.nodes("Allow camera access").isEmpty())

        // A file input opens Android's picker (with the camera, now allowed); the picked file goes back to the page.
        var files: Array<Uri>? = null
        // The callback stores the picked URIs; the chooser parameters are null.
        chrome.onShowFileChooser(activity.webViews().first(), { files = it }, null)
        // answer emptied the queue, so the next launch for result is the picker.
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, picker.action)
        // The result carries a single data URI, which is the one expected back.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/external/file/7")))
        assertTrue(host.idleUntil { files != null })
        assertEquals("content://media/external/file/7", files!!.single().toString())

        // Camera and microphone together ask for both, with their own disclosure; a refusal denies the page.
        val call = PageRequest(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        chrome.onPermissionRequest(call)
        assertTrue(host.idleUntil { activity.nodes("Allow camera and microphone access").isNotEmpty() })
        activity.tap("Continue")
        assertEquals(
            listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList(),
        )
        // With nothing granted, both names are denied and the page receives an empty answer.
        activity.answer()
        assertTrue(host.idleUntil { call.answer != null })
        assertEquals(0, call.answer!!.size)

        // Location: "ask me later" on the disclosure refuses the page without asking Android.
        val asked = shadowOf(activity).lastRequestedPermission
        var location: Boolean? = null
        // The callback's second argument is the allow flag.
        chrome.onGeolocationPermissionsShowPrompt("http://localhost:48080") { _, allow, _ -> location = allow }
        assertTrue(host.idleUntil { activity.nodes("Allow location access").isNotEmpty() })
        activity.tap("Ask me later")
        assertTrue(host.idleUntil { location != null })
        assertEquals(false, location)
        // The same object means Ask me later made no new Android request.
        assertTrue(asked === shadowOf(activity).lastRequestedPermission)

        // A resource the app has no permission for is refused at once.
        val media = PageRequest(arrayOf(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID))
        chrome.onPermissionRequest(media)
        // A refused resource is answered synchronously, with no idling.
        assertEquals(0, media.answer!!.size)

        // Once the signed-in site shows: notifications, then location; background location, which the
        // configuration lacks, is never asked for.
        val login = host.signIn()
        // The login screen's next started activity is the intent for the signed-in main screen.
        val main = Robolectric.buildActivity(CommunitiesWebviewActivity::class.java, shadowOf(login.get()).nextStartedActivity).setup().get()
        check(host.idleUntil { main.webViews().any { shadowOf(it).lastLoadedUrl != null } })
        // The bridge calls stand for the page reporting that bootstrap and page load are done.
        val page = shadowOf(main.webViews().first()).getJavascriptInterface("_NativeInternalBridge") as InternalBridgeJsInterface
        page.webAppBootstrapDone(null)
        page.webAppPageLoadDone(false)
        // The condition never holds, so this only idles the looper for its full timeout.
        host.idleUntil(500) { false }
        // Empty gate flags: none is set.
        page.onGateFlagsFetchSuccess("{}")
        assertTrue(host.idleUntil { main.nodes("Allow notifications").isNotEmpty() })
        main.tap("Continue")
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(main).lastRequestedPermission.requestedPermissions.toList())
        main.answer(Manifest.permission.POST_NOTIFICATIONS)
        assertTrue(host.idleUntil { main.nodes("Allow location access").isNotEmpty() })
        main.tap("Continue")
        // Both fine and coarse location are granted.
        main.answer(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val last = shadowOf(main).lastRequestedPermission
        // After a further idle, last must still be the latest request, so nothing more, such as
        // background location, was asked.
        host.idleUntil(1000) { false }
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), last.requestedPermissions.toList())
        assertTrue(last === shadowOf(main).lastRequestedPermission)
        assertTrue(main.nodes("Allow location access in the background").isEmpty())
    }

    /**
     * Extra keys of the platform's permission request intent; answer reads the names and writes
     * both.
     */
    private companion object {
        const val NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        const val RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"
    }
}
