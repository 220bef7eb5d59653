package com.obnerex.community.downloads

import android.webkit.DownloadListener
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.scopes.BackgroundScope
import kotlinx.coroutines.launch

/**
 * Hands a download the page starts in the WebView to the app's download manager.
 */
class CommunitiesWebViewDownloadListener : DownloadListener {
    override fun onDownloadStart(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimetype: String?,
        contentLength: Long,
    ) {
        // The callback returns at once. enqueue runs in BackgroundScope and gets the values as
        // given, nulls included.
        BackgroundScope.launch {
            GlobalServices.nativeDownloadManager.enqueue(url, userAgent, contentDisposition, mimetype, contentLength)
        }
    }
}
