/*
 * Builds JSON attribute objects for instrumentation events and attaches them to an
 * InstrumentationEventBuilder. The error-reason helpers start from the network-log event
 * attributes and add a "reason" key. setEventAttributes does the same for any event with optional
 * extra keys. buildEventAttributesObj blocks its calling thread until a non-null active site is
 * available.
 */
package com.obnerex.community.marker

import com.obnerex.community.ailtn.AiltnEventAttributes
import com.obnerex.community.ailtn.buildNetworkLogEventAttr
import com.obnerex.community.service.PlayPubServices
import com.salesforce.androidsdk.analytics.model.InstrumentationEventBuilder
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/**
 * "reason" is put after the object is built, so it replaces any same-named key already in it.
 */
fun InstrumentationEventBuilder.setErrorReason(reason: String) {
    buildEventAttributesObj(buildNetworkLogEventAttr())
        .also { it.put("reason", reason) }
        .let { attrs -> attributes(attrs) }
}
/**
 * Falls back to the class's simple name when the message is null; toString turns a null
 * simpleName, as for anonymous classes, into the text "null".
 */
fun InstrumentationEventBuilder.setErrorReason(throwable: Throwable) =
    setErrorReason(throwable.message ?: throwable::class.simpleName.toString())
fun InstrumentationEventBuilder.setEventAttributes(
    event: AiltnEventAttributes,
    customAttributes: Map<String, Any> = emptyMap()
) {
    // Custom entries seed the object, so event fields, communityType and redirectedToLogin
    // override custom entries with the same key.
    attributes(buildEventAttributesObj(event, customAttributes))
}

/**
 * customAttributes seeds the object; the event's set fields and the active site's community type
 * are added before it is returned.
 */
fun buildEventAttributesObj(
    event: AiltnEventAttributes,
    customAttributes: Map<String, Any> = emptyMap()
) = JSONObject(customAttributes).apply {
    // runBlocking lets the suspending first() run from this non-suspending function, holding the
    // caller's thread until it completes.
    runBlocking {
        // Only non-null event fields are written, so an absent field leaves a custom value of that
        // key untouched.
        if (event.isUserLoggedIn != null) put("isUserLoggedIn", event.isUserLoggedIn)
        if (event.errorReason != null) put("errorReason", event.errorReason)
        if (event.errorCode != null) put("errorCode", event.errorCode)
        if (event.networkSpeed != null) put("networkSpeed", event.networkSpeed)
        if (event.networkStatus != null) put("networkStatus", event.networkStatus)
        // filterNotNull skips null emissions, so first() waits for the first non-null active site,
        // takes that one value and stops collecting.
        val activeSite = PlayPubServices.sites.active.filterNotNull().first()

        put("communityType", activeSite.communityType.markerName)
            put("redirectedToLogin", false)
    }
}
