/*
 * Hands file downloads to Android's system DownloadManager, either for a record resolved through
 * the request processor or for a raw web URL, and reports the outcome through two replaying event
 * flows. hasDownloadStarted turns true when a request is enqueued, and false on failure or when a
 * download-complete broadcast arrives. shouldPromptForLogin turns true only when the record path
 * finds the user logged out. Every path but the logged-out one also records a FileDownload marker,
 * success or error, through the delegated marker scope. The completion receiver is registered in
 * the constructor, so it listens as soon as the instance exists.
 */
package com.obnerex.community.downloads

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.webkit.URLUtil

import androidx.core.content.ContextCompat

import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.ailtn.buildErrorEvent
import com.obnerex.community.ailtn.buildEventAttr
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.livedata.Event
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerManager
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marker.MarkerType
import com.obnerex.community.marker.StartMode
import com.obnerex.community.marker.setEventAttributes
import com.obnerex.community.scopes.BackgroundScope
import com.obnerex.community.uri.getAndroidUri
import com.salesforce.androidsdk.analytics.model.InstrumentationEvent
import com.salesforce.androidsdk.analytics.model.InstrumentationEventBuilder

import java.net.URI

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Marker calls such as mark and markError are forwarded to the given markerScope by delegation.
 */
class CommunityNativeDownloadManager(
    application: Context,
    sessionId: SharedFlow<String>,
    private val isLoggedIn: SharedFlow<Boolean>,
    private val markerScope: MarkerScope<GlobalMarker>,
    private val downloadRequestProcessor: DownloadRequestProcessor
) : NativeDownloadManager, MarkerScope<GlobalMarker> by markerScope {
    private val context = application
    /**
     * The session id stays a flow and is read with first() for each request, so every download
     * carries whichever value is current when it is enqueued.
     */
    private val authKey = sessionId
    /**
     * One receiver instance per manager, created before init registers it.
     */
    private val onCompleteBroadcastReceiver = DownloadCompleteBroadcastReceiver()

    /**
     * The receiver is registered once per instance and kept for its life, since the one manager
     * serves every later download.
     */
    init {
        registerReceiverForDownloadComplete()
    }

    /**
     * Replay of one with DROP_OLDEST means emit never suspends and a collector that subscribes
     * later still receives the latest event; older events are discarded.
     */
    override val hasDownloadStarted: MutableSharedFlow<Event<Boolean>> = MutableSharedFlow(
        replay = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    /**
     * Emitted alongside hasDownloadStarted on every path of the record overload; the web-URL
     * overload emits it only as false.
     */
    override val shouldPromptForLogin: MutableSharedFlow<Event<Boolean>> = MutableSharedFlow(
        replay = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    override suspend fun enqueue(
        downloadFileMetadata: DownloadFileMetadata,
        communitiesWebviewActivity: CommunitiesWebviewActivity
    ): FindDownloadableResult {
        // first() takes the replayed login state, or suspends until one is emitted.
        if (!isLoggedIn.first()) {
            //notify listener so that login can be presented to user
            hasDownloadStarted.emit(Event(false))
            shouldPromptForLogin.emit(Event(true))
            // Returns before the processor is consulted, and no marker is recorded for this case.
            return FindDownloadableResult.Error(Throwable("download failed as user is not logged in"))
        }

        // The processor's result decides the branch below and is also what this method returns.
        val findDownloadableResult = downloadRequestProcessor.findFile(downloadFileMetadata.recordId, downloadFileMetadata.fieldType)
        when (findDownloadableResult) {
            is FindDownloadableResult.Downloadable -> {
                // The notification stays visible after completion, and both mobile and Wi-Fi
                // networks are allowed.
                val request = DownloadManager.Request(findDownloadableResult.url.getAndroidUri())
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setAllowedNetworkTypes(
                        DownloadManager.Request.NETWORK_MOBILE or DownloadManager.Request.NETWORK_WIFI
                    )
                    .setMimeType(findDownloadableResult.mimeType)
                    .setTitle(findDownloadableResult.fileName)

                val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                // The bearer token is attached only on this path; the web-URL overload sends no
                // Authorization header.
                downloadManager.enqueue(request.addRequestHeader("Authorization", "Bearer ${authKey.first()}"))

                shouldPromptForLogin.emit(Event(false))
                hasDownloadStarted.emit(Event(true))

                // The success marker records the file extension under the fileType key, together
                // with the user attributes.
                mark(GlobalMarker.FileDownload, block = {
                    setEventAttributes(
                        GlobalServices.userManager.buildEventAttr(),
                        mapOf(EXTENSION_KEY to findDownloadableResult.fileExtension)
                    )
                })
            }
            is FindDownloadableResult.Unsupported -> {
                // An unsupported file enqueues nothing; the error marker carries the fixed
                // message.
                markError(GlobalMarker.FileDownload, block = {
                    setEventAttributes(
                        GlobalServices.userManager.buildErrorEvent(errorMessage = UNSUPPORTED_FILE)
                    )
                })

                shouldPromptForLogin.emit(Event(false))
                hasDownloadStarted.emit(Event(false))
            }
            is FindDownloadableResult.Error -> {
                // The error marker carries the failure's message, which may be null.
                markError(GlobalMarker.FileDownload, block = {
                    setEventAttributes(
                        GlobalServices.userManager.buildErrorEvent(errorMessage = findDownloadableResult.reason.message)
                    )
                })

                shouldPromptForLogin.emit(Event(false))
                hasDownloadStarted.emit(Event(false))
            }

            else -> { /* Additional `when` cases do nothing */
            }
        }

        // Callers get the processor's result unchanged, whichever branch ran.
        return findDownloadableResult
    }

    //region for support of file storage
    // required when download is triggered from web page
    override suspend fun enqueue(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimetype: String?,
        contentLength: Long?
    ): FindDownloadableResult {
        // Without an http(s) url nothing is enqueued; DownloadManager fetches no other scheme.
        if (url == null || !URLUtil.isNetworkUrl(url)) {
            // Both flags go false here, so the UI neither shows progress nor prompts for login.
            hasDownloadStarted.emit(Event(false))
            shouldPromptForLogin.emit(Event(false))

            markError(GlobalMarker.FileDownload, block = {
                setEventAttributes(
                    GlobalServices.userManager.buildErrorEvent(errorMessage = "No url found to download")
                )
            })

            return FindDownloadableResult.Error(Throwable("No url found to download"))
        }

        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // guessFileName builds the title from the content disposition, URL and mime type; for
        // example, a URL whose path ends in report.pdf with no disposition yields report.pdf.
        val request = DownloadManager.Request(Uri.parse(url))
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE or DownloadManager.Request.NETWORK_WIFI)
            .setMimeType(mimetype)
            .setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype))

        downloadManager.enqueue(request)

        shouldPromptForLogin.emit(Event(false))
        hasDownloadStarted.emit(Event(true))

        // Here fileType holds the mime type rather than an extension, and a null contentLength or
        // mimetype is recorded as the string "null".
        mark(GlobalMarker.FileDownload, block = {
            setEventAttributes(
                GlobalServices.userManager.buildEventAttr(),
                mapOf(
                    FILE_SIZE to contentLength.toString(),
                    EXTENSION_KEY to mimetype.toString()
                )
            )
        })

        // The URI constructor throws URISyntaxException for a string it cannot parse, and that
        // would surface after the request is already enqueued.
        return FindDownloadableResult.FileDownloadResultSuccess(URI(url))
    }

    private fun registerReceiverForDownloadComplete() {
        // RECEIVER_EXPORTED, since the completion broadcast comes from the system's download
        // provider, another app; ContextCompat applies the flag on platform versions that require
        // it. The application context keeps the registration from being tied to an activity lifetime.
        ContextCompat.registerReceiver(
            context.applicationContext,
            onCompleteBroadcastReceiver,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            ContextCompat.RECEIVER_EXPORTED
        )
    }

    /**
     * Inner, so onReceive can reach the outer instance's hasDownloadStarted.
     */
    private inner class DownloadCompleteBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // emit suspends, so it is launched in BackgroundScope. The intent is not inspected, so
            // any delivered completion broadcast clears the flag, whichever download it refers to.
            BackgroundScope.launch {
                //remove progress bar here as we know download is complete.
                hasDownloadStarted.emit(Event(false))
            }
        }
    }
    //endregion

    companion object {
        /**
         * The error message recorded for unsupported files.
         */
        private const val UNSUPPORTED_FILE = "Unsupported file"
        /**
         * The attribute key for the content length in the web-URL success marker.
         */
        private const val FILE_SIZE = "fileSize"
        private const val EXTENSION_KEY = "fileType"
    }
}
