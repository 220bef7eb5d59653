/*
 * Declares a download manager that accepts either record metadata from a webview activity or raw
 * webview download parameters. It reports each outcome as a FindDownloadableResult and exposes
 * event flows for download start and login prompts.
 */
package com.obnerex.community.downloads

import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.livedata.Event

import kotlinx.coroutines.flow.Flow

interface NativeDownloadManager {
    val hasDownloadStarted: Flow<Event<Boolean>>

    val shouldPromptForLogin: Flow<Event<Boolean>>

    suspend fun enqueue(
        downloadFileMetadata: DownloadFileMetadata,
        communitiesWebviewActivity: CommunitiesWebviewActivity,
    ): FindDownloadableResult

    suspend fun enqueue(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimetype: String?,
        contentLength: Long?,
    ): FindDownloadableResult
}
