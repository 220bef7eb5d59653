// Stand-in for the maker's mobile SDK: builds an analytics event for an analytics manager's device and app.
package com.salesforce.androidsdk.analytics.model

import com.salesforce.androidsdk.analytics.manager.AnalyticsManager
import java.util.UUID
import org.json.JSONObject

class InstrumentationEventBuilder private constructor(private val analyticsManager: AnalyticsManager) {
    private var eventName: String? = null
    private var start = 0L
    private var end = 0L
    private var session: String? = null
    private var schema: InstrumentationEvent.SchemaType? = null
    private var error: InstrumentationEvent.ErrorType? = null

    /** The attributes set so far. */
    var currentAttributes = JSONObject()
        private set

    fun name(name: String) = apply { eventName = name }

    fun startTime(startTime: Long) = apply { start = startTime }

    fun endTime(endTime: Long) = apply { end = endTime }

    fun sessionId(sessionId: String) = apply { session = sessionId }

    fun schemaType(schemaType: InstrumentationEvent.SchemaType) = apply { schema = schemaType }

    fun errorType(errorType: InstrumentationEvent.ErrorType) = apply { error = errorType }

    /** Replaces all attributes. */
    fun attributes(attributes: JSONObject) = apply { currentAttributes = attributes }

    /** Throws when the event has no name or no schema type; an unset time is now. */
    fun buildEvent(): InstrumentationEvent {
        val now = System.currentTimeMillis()
        return InstrumentationEvent(
            UUID.randomUUID().toString(),
            checkNotNull(eventName) { "An event needs a name" },
            start.takeIf { it > 0 } ?: now,
            end.takeIf { it > 0 } ?: now,
            session,
            checkNotNull(schema) { "An event needs a schema type" },
            error,
            currentAttributes,
            analyticsManager.deviceAppAttributes?.toJson(),
        )
    }

    companion object {
        @JvmStatic
        fun getInstance(analyticsManager: AnalyticsManager) = InstrumentationEventBuilder(analyticsManager)
    }
}
