/*
 * Singleton callback used as a builder step: it asks buildErrorEvent for attributes, using the
 * global user manager, and writes them into the given event builder.
 */
package com.obnerex.community.activity

import com.obnerex.community.ailtn.buildErrorEvent
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.marker.setEventAttributes
import com.salesforce.androidsdk.analytics.model.InstrumentationEventBuilder

/**
 * Fills an instrumentation event with error attributes tagged "SurfaceApiDisabled".
 */
internal object SurfaceApiDisabledEventEnd : (InstrumentationEventBuilder) -> Unit {
    override fun invoke(builder: InstrumentationEventBuilder) {
        // Any attributes this call replaces on the builder are set by setEventAttributes; this
        // object keeps no state between calls.
        builder.setEventAttributes(
            buildErrorEvent(GlobalServices.userManager, errorType = "SurfaceApiDisabled")
        )
    }
}
