package com.obnerex.community.ailtn

import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.data.Logger
import com.obnerex.community.javascript.EvaluationResult
import com.obnerex.community.marker.GlobalMarker
import java.util.UUID

/**
 * Sends the stored instrumentation events to the page of the main WebView, which uploads them and
 * answers through the internal bridge (ailtnUploadComplete / ailtnUploadFailed).
 */
class AiltnSendLogsHandler(
    private val logger: Logger,
    private val activity: CommunitiesWebviewActivity,
    private val communityEventStoreManager: CommunityEventStoreManager,
) {

    // The main screen's FAB
    suspend fun sendLogs() {
        activity.mark(GlobalMarker.SendEventLogs)
        sendEventPayload()
    }

    /**
     * Each payload gets a new transaction id, so the page's answer deletes exactly the events it
     * carried.
     */
    suspend fun sendEventPayload() {
        val transactionId = UUID.randomUUID().toString()
        // Null means nothing is stored, and no JavaScript runs.
        val payload = communityEventStoreManager.buildAllEventsPayload(transactionId) ?: run {
            logger.i("There are no AILTN events to send")
            return
        }
        val engine = activity.navigationPosition.first().engine
        // The payload goes in as a JavaScript literal. The id is quoted as a string so the page
        // can send it back.
        val result = engine.evaluateJavaScript(engine, "mycommunities.nativejsapi.sendAiltnEvents($payload, '$transactionId')")
        // A failed call gets no answer from the page, so the response is handled here with no id.
        // That runs the store cleanup.
        if (result is EvaluationResult.Error) {
            logger.e("The AILTN events could not be handed to the page: $result")
            handlePayloadResponse(null)
        }
    }

    /**
     * Without a known transaction id the pending payloads are forgotten, and their events stay
     * stored for the next send.
     */
    fun handlePayloadResponse(txnId: String?) {
        // An id whose events are already gone also goes to cleanup.
        if (txnId != null && communityEventStoreManager.hasEventsFor(txnId)) {
            communityEventStoreManager.deleteEvents(txnId)
        } else {
            communityEventStoreManager.cleanupStore()
        }
    }
}
