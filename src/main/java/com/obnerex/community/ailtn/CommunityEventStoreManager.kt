/*
 * Turns stored analytics events into a payload of AILTN log lines. It also remembers which event
 * ids went into each payload, keyed by transaction id, so those events can later be deleted from
 * the unauthenticated analytics store. Callers build a payload first, then call deleteEvents with
 * the same transaction id. cleanupStore forgets every remembered id without deleting any events.
 */
package com.obnerex.community.ailtn

import com.obnerex.community.data.Logger
import com.obnerex.community.service.CommunityUserManager
import com.salesforce.androidsdk.analytics.model.InstrumentationEvent
import com.salesforce.androidsdk.analytics.transform.AILTNTransform

import java.util.HashMap

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class CommunityEventStoreManager(val logger : Logger, val userManager : CommunityUserManager) {

    // maps transaction ids to lists of eventIds
    private var eventStore = HashMap<String, List<String>>()

    companion object {
        private const val DATA = "data"
        private const val AILTN = "ailtn"
        private const val SCHEMA_TYPE = "schemaType"
        private const val PAYLOAD = "payload"
        private const val LOG_LINES = "logLines"
        private const val CODE = "code"
    }

    fun buildAllEventsPayload(transactionId: String) : JSONObject? {
        return try {
            // Any failure while fetching or transforming events is logged and returns null, the
            // same result as having no events.
            buildAllEventsPayload(transactionId, userManager.retrieveUnauthenticatedAnalyticsManager().eventStoreManager?.fetchAllEvents() ?: listOf() )
        } catch (e : Throwable) {
            logger.e("The event payload could not be built", e)
            null
        }
    }

    @Throws(JSONException::class)
    fun buildAllEventsPayload(transactionId: String, events: List<InstrumentationEvent>) : JSONObject? {
        if (events.isEmpty()) {
            return null
        }

        // Build log lines from events
        val logLinesArray = JSONArray()
        val eventIdsInPayload = mutableListOf<String>()
        val transform = AILTNTransform()
        for (event in events) {
            val eventId = event.eventId
            // Ids are recorded even when the transform returns null, so deleteEvents also removes
            // events that produced no log line.
            eventIdsInPayload.add(eventId)
            val transformedEvent = transform.transform(event)
            transformedEvent?.let {
                val logLine = JSONObject()
                logLine.put(CODE, AILTN)
                val dataObject = JSONObject()
                dataObject.put(SCHEMA_TYPE, it.get(SCHEMA_TYPE))
                // schemaType is moved into the data object, and the rest of the transformed event
                // is sent as a JSON string under payload.
                it.remove(SCHEMA_TYPE)
                dataObject.put(PAYLOAD, it.toString())
                logLine.put(DATA, dataObject)
                logLinesArray.put(logLine)
            }

        }

        eventStore.put(transactionId, eventIdsInPayload)

        // add log lines to payload
        val payload = JSONObject()
        payload.put(LOG_LINES, logLinesArray)
        return payload
    }


    fun deleteEvents(transactionId : String) {
        if (eventStore.containsKey(transactionId)) {
            val eventIds = eventStore[transactionId]
            userManager.retrieveUnauthenticatedAnalyticsManager().eventStoreManager?.deleteEvents(eventIds)
            eventStore.remove(transactionId)
        } else {
            logger.w("Failed to delete events. Events not in store")
        }

    }

    fun cleanupStore() {
        eventStore.clear()
    }

    fun hasEventsFor(transactionId: String) : Boolean {
        return eventStore.containsKey(transactionId)
    }

}
