package com.obnerex.community.webview

import com.obnerex.community.marker.MarkBlock
import com.obnerex.community.marker.setAction
import com.obnerex.community.marker.setAttributes
import com.salesforce.androidsdk.analytics.model.InstrumentationEventBuilder
import org.json.JSONObject

/**
 * Key of the flag among the event's attributes. The getter parses the attributes back and reads
 * the key with optBoolean, so an event that never set it reads as false.
 */
private const val SESSION_REFRESH_REQUIRED = "sessionRefreshRequired"

/**
 * Whether the event's moment calls for a new session, kept among the event's attributes.
 */
internal var InstrumentationEventBuilder.sessionRefreshRequired: Boolean
    get() = JSONObject(currentAttributes.toString()).optBoolean(SESSION_REFRESH_REQUIRED)
    set(value) {
        setAttributes(SESSION_REFRESH_REQUIRED to value)
    }

internal fun overrideUrlLoadingBlock(action: OverrideUrlLoadingAction, url: String?): MarkBlock = { setAction(action, url) }

/**
 * Marks the event as calling for a new session by setting the flag to true.
 */
internal fun sessionRefreshBlock(): MarkBlock = { sessionRefreshRequired = true }
