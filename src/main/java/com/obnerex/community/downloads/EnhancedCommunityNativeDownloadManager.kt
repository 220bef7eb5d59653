/*
 * Wraps another native download manager. Each metadata request goes to the wrapped manager first.
 * Only when it answers Unsupported and a download URL is present does the request fall back to the
 * webview. The fallback adds a download listener to the current navigation position's engine and
 * then loads the URL there. It returns success as soon as the load is dispatched, not when the
 * file arrives. The two event flows and the URL-based enqueue pass straight through to the wrapped
 * manager.
 */
package com.obnerex.community.downloads

import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.data.Logger
import com.obnerex.community.livedata.Event

import java.net.URI

import kotlinx.coroutines.flow.Flow

/**
 * If the ConentVersion or Attachment is unsupported by the native code, forward the call into the
 * webview stack
 */
class EnhancedCommunityNativeDownloadManager(
    private val communityNativeDownloadManager: NativeDownloadManager,
    private val logger: Logger = GlobalServices.logger,
) : NativeDownloadManager {

    override val hasDownloadStarted: Flow<Event<Boolean>> get() {
        return communityNativeDownloadManager.hasDownloadStarted
    }

    override val shouldPromptForLogin: Flow<Event<Boolean>> get() {
        return communityNativeDownloadManager.shouldPromptForLogin
    }

    override suspend fun enqueue(
        downloadFileMetadata: DownloadFileMetadata,
        communitiesWebviewActivity: CommunitiesWebviewActivity
    ): FindDownloadableResult {
        // The native path always runs first, so the webview is used only when the wrapped manager
        // cannot handle the record.
        val nativeDownloadResult =
            communityNativeDownloadManager.enqueue(downloadFileMetadata, communitiesWebviewActivity)

        if (nativeDownloadResult is FindDownloadableResult.Unsupported
            && downloadFileMetadata.downloadUrl != null) {

            val navigationPosition = communitiesWebviewActivity.navigationPosition.current()

            // With no current position there is no webview to load into, so an Error is returned
            // instead of the Unsupported result.
            if (navigationPosition == null) {
                val message = "error downloading the file since the fragment is null"
                logger.w(message)
                return FindDownloadableResult.Error(Throwable(message))
            }

            navigationPosition.engine.addDownloadListener(CommunitiesWebViewDownloadListener())
            val url = URI(downloadFileMetadata.downloadUrl)

            // the download listener added above handles the file once the webview loads the url
            navigationPosition.loadUrl(url)

            return FindDownloadableResult.FileDownloadResultSuccess(url)
        } else {
            return nativeDownloadResult
        }
    }

    override suspend fun enqueue(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimetype: String?,
        contentLength: Long?
    ): FindDownloadableResult {
        return communityNativeDownloadManager.enqueue(url, userAgent, contentDisposition, mimetype, contentLength)
    }
}
