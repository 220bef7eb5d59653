/*
 * Completes a community marker: builds the event stamped with the current session id, stores it in
 * the analytics event store, logs it, wraps it in End.Marker, then passes it to the optional
 * callback.
 */
package com.obnerex.community.marker

import com.salesforce.androidsdk.analytics.model.InstrumentationEvent
import com.salesforce.androidsdk.analytics.model.InstrumentationEventBuilder

fun <T : CommunityMarker> CommunitiesMarkerScope<T>.endMarker(
    eventBuilder: InstrumentationEventBuilder,
    onComplete: ((InstrumentationEvent) -> Unit)? = null
) {
    val event = eventBuilder
        .sessionId(sessionManager.value.currentSessionId)
        .buildEvent()
    markerManager
        .retrieveAnalyticsManager()
        .eventStoreManager
        .storeEvent(event)
    logEvent(event)
    End.Marker(event)
    onComplete?.invoke(event)
}
