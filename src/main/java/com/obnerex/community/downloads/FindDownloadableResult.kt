package com.obnerex.community.downloads

import android.webkit.MimeTypeMap

import com.obnerex.community.sfdcid.SfdcId

import java.net.URI

/**
 * Outcome of locating a downloadable file: an error, unsupported, ready to download, or handed off
 * to the webview.
 */
sealed class FindDownloadableResult {
    data class Error(val reason: Throwable): FindDownloadableResult()

    data class Unsupported(val id: SfdcId) : FindDownloadableResult()

    data class Downloadable(
        val isAttachment: Boolean,
        val url: URI,
        val fileExtension: String,
        val title: String,
    ) : FindDownloadableResult() {

        /**
         * For attachments fileExtension will actually be mimetype
         */
        val mimeType: String = if (isAttachment) {
            fileExtension
        } else {
            // Unknown extensions fall back to application/octet-stream, so mimeType is never null.
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension)
                ?: "application/octet-stream"
        }

        /**
         * Attachments use the title as is, other files get the extension appended
         */
        val fileName = if (!isAttachment) {
            "$title.$fileExtension"
        } else {
            // Example: title "report" with extension "pdf" becomes "report.pdf" when not an
            // attachment, and stays "report" when it is.
            title
        }
    }

    /**
     * Success upon the dispatch of a webview request to download a file
     */
    data class FileDownloadResultSuccess(val url: URI): FindDownloadableResult()
}
