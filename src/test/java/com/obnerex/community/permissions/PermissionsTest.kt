package com.obnerex.community.permissions

import android.Manifest
import android.app.Activity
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
        var answer: Array<String>? = null
        override fun getOrigin(): Uri = Uri.parse("http://localhost:48080/community/")
        override fun getResources() = resources
        override fun grant(resources: Array<String>) { answer = resources }
        override fun deny() { answer = emptyArray() }
    }

    private fun Activity.nodes(text: String): List<SemanticsNode> {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return views(window.decorView).filterIsInstance<RootForTest>().flatMap { it.semanticsOwner.getAllSemanticsNodes(true) }
            .filter { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }
    }

    private fun Activity.tap(text: String) = nodes(text).single().config[SemanticsActions.OnClick].action!!.invoke()

    /** Android's answer to the last request: [granted] permissions are given, the others refused. */
    private fun Activity.answer(vararg granted: String) {
        val request = shadowOf(this).lastRequestedPermission
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*granted)
        onRequestPermissionsResult(request.requestCode, request.requestedPermissions, request.requestedPermissions.map {
            if (it in granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }.toIntArray())
    }

    @Test
    fun `the page's camera request shows its disclosure, then asks Android, and the answer goes back to the page`() {
        host.awaitStartup()
        val activity = Robolectric.buildActivity(CommunitiesWebviewActivity::class.java).setup().get()
        check(host.idleUntil { activity.webViews().any { shadowOf(it).lastLoadedUrl != null } })
        val chrome = shadowOf(activity.webViews().first()).webChromeClient

        val camera = PageRequest(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        chrome.onPermissionRequest(camera)
        assertTrue(host.idleUntil { activity.nodes("Allow camera access").isNotEmpty() })
        assertNull(shadowOf(activity).lastRequestedPermission)
        activity.tap("Continue")
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        activity.answer(Manifest.permission.CAMERA)
        assertTrue(host.idleUntil { camera.answer != null })
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), camera.answer)
        assertTrue(activity.nodes("Allow camera access").isEmpty())

        // Camera and microphone together ask for both, with their own disclosure; a refusal denies the page.
        val call = PageRequest(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        chrome.onPermissionRequest(call)
        assertTrue(host.idleUntil { activity.nodes("Allow camera and microphone access").isNotEmpty() })
        activity.tap("Continue")
        assertEquals(
            listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList(),
        )
        activity.answer()
        assertTrue(host.idleUntil { call.answer != null })
        assertEquals(0, call.answer!!.size)

        // Location: "ask me later" on the disclosure refuses the page without asking Android.
        val asked = shadowOf(activity).lastRequestedPermission
        var location: Boolean? = null
        chrome.onGeolocationPermissionsShowPrompt("http://localhost:48080") { _, allow, _ -> location = allow }
        assertTrue(host.idleUntil { activity.nodes("Allow location access").isNotEmpty() })
        activity.tap("Ask me later")
        assertTrue(host.idleUntil { location != null })
        assertEquals(false, location)
        assertTrue(asked === shadowOf(activity).lastRequestedPermission)

        // A resource the app has no permission for is refused at once.
        val media = PageRequest(arrayOf(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID))
        chrome.onPermissionRequest(media)
        assertEquals(0, media.answer!!.size)
    }
}
