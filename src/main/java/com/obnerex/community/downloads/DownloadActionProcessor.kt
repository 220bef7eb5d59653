/*
 * Declares a suspending step that turns download metadata plus the hosting webview activity into a
 * download result.
 */
package com.obnerex.community.downloads

import com.obnerex.community.activity.CommunitiesWebviewActivity

interface DownloadActionProcessor {
    suspend fun processRequest(
        downloadFileMetadata: DownloadFileMetadata,
        communitiesWebviewActivity: CommunitiesWebviewActivity
    ): FindDownloadableResult
}
