// Stand-in for the maker's mobile SDK: turns an analytics event into an AILTN log line's JSON.
package com.salesforce.androidsdk.analytics.transform

import com.salesforce.androidsdk.analytics.model.InstrumentationEvent
import org.json.JSONObject

class AILTNTransform {

    fun transform(event: InstrumentationEvent): JSONObject = JSONObject()
        .put("schemaType", event.schemaType.name)
        .put("id", event.eventId)
        .put("eventSource", event.name)
        .put("ts", event.startTime)
        .put("duration", event.endTime - event.startTime)
        .put("clientSessionId", event.sessionId)
        .put("errorType", event.errorType?.name)
        .put("attributes", event.attributes)
        .put("deviceAttributes", event.deviceAppAttributes)
}
