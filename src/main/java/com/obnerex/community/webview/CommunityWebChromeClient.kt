package com.obnerex.community.webview

import android.Manifest
import android.net.Uri
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.obnerex.community.CommunitiesWebviewPermissionManager
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.data.Logger
import com.obnerex.community.managers.CommunityFileChooserManager
import com.obnerex.community.prominentdisclosures.ProminentDisclosureManager

/** The page's capture resources, each with the Android permission it needs. */
internal val CAPTURE_PERMISSIONS = mapOf(
    PermissionRequest.RESOURCE_VIDEO_CAPTURE to Manifest.permission.CAMERA,
    PermissionRequest.RESOURCE_AUDIO_CAPTURE to Manifest.permission.RECORD_AUDIO,
)

/**
 * The main WebView's chrome client: the page's camera, microphone and location requests become the
 * app's own permissions (with their disclosures), and its file inputs open the file chooser.
 */
class CommunityWebChromeClient(
    @Suppress("UNUSED_PARAMETER") activity: CommunitiesWebviewActivity,
    private val permissionManager: CommunitiesWebviewPermissionManager,
    private val logger: Logger,
    private val prominentDisclosureManager: ProminentDisclosureManager,
    override val fileChooserManager: CommunityFileChooserManager,
) : WebChromeClient(), FileChooserProvider {

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?,
    ): Boolean = fileChooserManager.onShowFileChooser(filePathCallback, fileChooserParams)

    /**
     * Only the capture resources are granted, and only once Android granted what they need.
     */
    override fun onPermissionRequest(request: PermissionRequest) {
        val resources = request.resources.filter { it in CAPTURE_PERMISSIONS }
        ask(resources.map { CAPTURE_PERMISSIONS.getValue(it) }) { granted ->
            if (granted) request.grant(resources.toTypedArray()) else request.deny()
        }
    }

    override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
        ask(listOf(Manifest.permission.ACCESS_FINE_LOCATION)) { granted -> callback?.invoke(origin, granted, false) }
    }

    /**
     * A request the app has no permission for (none added, or not in the app configuration) is
     * refused.
     */
    private fun ask(androidPermissions: List<String>, onResult: (Boolean) -> Unit) {
        val permission = androidPermissions.takeIf { it.isNotEmpty() }?.let { permissionManager.find(it) }
        if (permission == null) {
            logger.w("The page asked for $androidPermissions, which the app does not ask for")
            onResult(false)
        } else {
            prominentDisclosureManager.showDisclosureFor(permission, onResult)
        }
    }
}
