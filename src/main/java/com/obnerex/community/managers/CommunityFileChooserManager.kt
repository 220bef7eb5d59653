package com.obnerex.community.managers

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.permissions.CameraPermission
import com.obnerex.community.prominentdisclosures.ProminentDisclosureManager

/**
 * Answers a page's file input: Android's picker opens, with a photo from the camera offered as
 * well once the camera may be used. The activity hands the picker's result back through
 * [onImageFileSelected].
 */
open class CommunityFileChooserManager(
    private val activity: Activity,
    private val appName: String,
    private val cameraPermission: CameraPermission,
    private val prominentDisclosureManager: ProminentDisclosureManager,
) {
    /**
     * Holds the page's callback from its request until a result or a newer request answers it.
     * Null means nothing is waiting.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * The gallery entry made for a camera photo in the current picker. It is reset on each open,
     * so an entry from an older picker is never handed back.
     */
    private var photoUri: Uri? = null

    /**
     * The camera is asked for first (with its disclosure); the picker opens whatever the answer.
     */
    fun onShowFileChooser(
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?,
    ): Boolean {
        // A picker still open for an earlier input is given up.
        this.filePathCallback?.onReceiveValue(null)
        this.filePathCallback = filePathCallback
        if (cameraPermission.needsGrant(activity)) {
            prominentDisclosureManager.showDisclosureFor(cameraPermission) { granted -> openChooser(fileChooserParams, granted) }
        } else {
            openChooser(fileChooserParams, true)
        }
        // True tells the WebView that the callback will be answered, even while the disclosure is
        // still on screen.
        return true
    }

    private fun openChooser(params: WebChromeClient.FileChooserParams?, withCamera: Boolean) {
        val content = Intent(Intent.ACTION_GET_CONTENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(params?.acceptTypes?.firstOrNull { it.isNotBlank() } ?: "*/*")
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params?.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)
        val chooser = Intent.createChooser(content, params?.title)
        photoUri = null
        if (withCamera) {
            // The camera app writes the photo into a new gallery entry named after the app.
            photoUri = runCatching {
                activity.contentResolver.insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    ContentValues().apply { put(MediaStore.Images.Media.DISPLAY_NAME, "$appName ${System.currentTimeMillis()}.jpg") },
                )
            }.getOrNull()
            // When the insert fails or returns null, the picker opens without the camera option.
            photoUri?.let {
                val camera = Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, it)
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(camera))
            }
        }
        try {
            @Suppress("DEPRECATION")
            activity.startActivityForResult(chooser, FILE_CHOOSER_REQUEST_CODE)
        } catch (e: Exception) {
            GlobalServices.logger.e("Could not open the file chooser", e)
            // The page still gets null, so its file input is not left waiting.
            onImageFileSelected(Activity.RESULT_CANCELED, null)
        }
    }

    /**
     * Picked files, or the photo taken when nothing was picked; null when cancelled.
     */
    fun onImageFileSelected(resultCode: Int, data: Intent?) {
        // A result with no waiting callback is ignored, for example one already answered by a
        // newer request.
        val callback = filePathCallback ?: return
        filePathCallback = null
        // Several picks arrive in clipData. A single pick may come only as data.
        val picked = data?.clipData?.let { clip -> (0 until clip.itemCount).map { clip.getItemAt(it).uri } }
            ?: listOfNotNull(data?.data)
        val result = when {
            // Picked files win. The photo counts only when a successful result names no file.
            resultCode != Activity.RESULT_OK -> null
            picked.isNotEmpty() -> picked.toTypedArray()
            else -> photoUri?.let { arrayOf(it) }
        }
        // An empty gallery entry is not left behind when no photo was taken.
        photoUri?.takeIf { result?.contains(it) != true }?.let { runCatching { activity.contentResolver.delete(it, null, null) } }
        callback.onReceiveValue(result)
    }

    companion object {
        /** The activities hand the picker's result back with this code. */
        const val FILE_CHOOSER_REQUEST_CODE = 1523
    }
}
