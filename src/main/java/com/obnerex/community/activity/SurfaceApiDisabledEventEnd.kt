package com.obnerex.community.activity

import com.obnerex.community.ailtn.buildErrorEvent
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.marker.setEventAttributes
import com.obnerex.community.service.UserManager
import com.salesforce.androidsdk.analytics.model.InstrumentationEventBuilder

/**
 * Fills an instrumentation event with error attributes tagged "SurfaceApiDisabled"; the cast
 * throws if the global user manager is not a UserManager.
 */
internal object SurfaceApiDisabledEventEnd : (InstrumentationEventBuilder) -> Unit {
    override fun invoke(builder: InstrumentationEventBuilder) {
        builder.setEventAttributes(
            buildErrorEvent(GlobalServices.userManager as UserManager, errorType = "SurfaceApiDisabled")
        )
    }
}
