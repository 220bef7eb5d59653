// Stand-in for the maker's mobile SDK: an analytics event (a marker's name, times, session and attributes).
package com.salesforce.androidsdk.analytics.model

import org.json.JSONObject

class InstrumentationEvent(
    val eventId: String,
    val name: String,
    val startTime: Long,
    val endTime: Long,
    val sessionId: String?,
    val schemaType: SchemaType,
    val errorType: ErrorType?,
    val attributes: JSONObject,
    val deviceAppAttributes: JSONObject?,
) {
    enum class SchemaType { LightningInteraction, LightningPageView, LightningPerformance, LightningError }

    @Suppress("EnumEntryName")
    enum class ErrorType { warn, error }

    internal constructor(json: JSONObject) : this(
        json.getString("eventId"),
        json.getString("name"),
        json.getLong("startTime"),
        json.getLong("endTime"),
        json.optString("sessionId").ifEmpty { null },
        SchemaType.valueOf(json.getString("schemaType")),
        json.optString("errorType").ifEmpty { null }?.let(ErrorType::valueOf),
        json.optJSONObject("attributes") ?: JSONObject(),
        json.optJSONObject("deviceAppAttributes"),
    )

    internal fun toJson(): JSONObject = JSONObject()
        .put("eventId", eventId)
        .put("name", name)
        .put("startTime", startTime)
        .put("endTime", endTime)
        .put("sessionId", sessionId)
        .put("schemaType", schemaType.name)
        .put("errorType", errorType?.name)
        .put("attributes", attributes)
        .put("deviceAppAttributes", deviceAppAttributes)
}
