/*
 * Implements the download action step by passing every request straight to the injected native
 * download manager and returning its result unchanged, with no checks or fallback here.
 */
package com.obnerex.community.downloads

import com.obnerex.community.activity.CommunitiesWebviewActivity

class DownloadActionProcessorImpl(
    private val nativeDownloadManager: NativeDownloadManager
) : DownloadActionProcessor {

    override suspend fun processRequest(
        downloadFileMetadata: DownloadFileMetadata,
        communitiesWebviewActivity: CommunitiesWebviewActivity
    ): FindDownloadableResult =
        nativeDownloadManager.enqueue(downloadFileMetadata, communitiesWebviewActivity)
}
