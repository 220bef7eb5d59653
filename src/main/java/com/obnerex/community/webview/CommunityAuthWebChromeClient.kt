package com.obnerex.community.webview

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.l10n.R
import com.obnerex.community.managers.CommunityFileChooserManager
import com.obnerex.community.permissions.BaseStandardPermission
import com.salesforce.obnerex.facade.api.UserPermissionCompat

/**
 * The login WebView's chrome client: file inputs open the file chooser, and the page's camera and
 * microphone requests are asked from Android under [PERMISSION_REQUEST_CODE], whose answer the
 * login activity hands back through [handlePermissionsResult].
 */
class CommunityAuthWebChromeClient(
    private val fileChooserManager: CommunityFileChooserManager,
) : WebChromeClient() {

    private var pending: CapturePermission? = null

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?,
    ): Boolean = fileChooserManager.onShowFileChooser(filePathCallback, fileChooserParams)

    fun onImageFileSelected(resultCode: Int, intent: Intent?) = fileChooserManager.onImageFileSelected(resultCode, intent)

    /**
     * Only the capture resources are granted, and only once Android granted what they need.
     */
    override fun onPermissionRequest(request: PermissionRequest) {
        val resources = request.resources.filter { it in CAPTURE_PERMISSIONS }
        if (resources.isEmpty()) return request.deny()
        val permission = CapturePermission(resources.map { CAPTURE_PERMISSIONS.getValue(it) })
        pending = permission
        GlobalServices.prominentDisclosureManager.showDisclosureFor(permission) { granted ->
            if (pending === permission) pending = null
            if (granted) request.grant(resources.toTypedArray()) else request.deny()
        }
    }

    fun handlePermissionsResult(requestCode: Int, grantResults: IntArray) {
        val permission = pending?.takeIf { requestCode == PERMISSION_REQUEST_CODE } ?: return
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        GlobalServices.prominentDisclosureManager.onPermissionFinished(permission, granted)
    }

    /** Asked without a disclosure: the login page has no app configuration entry of its own. */
    private class CapturePermission(private val names: List<String>) : BaseStandardPermission() {
        override val displayName: Int = R.string.camera_permission
        override fun name(): List<String> = names
        override fun code() = PERMISSION_REQUEST_CODE
        override fun facadeType(): UserPermissionCompat? = null
    }

    companion object {
        const val PERMISSION_REQUEST_CODE = 615432
    }
}
