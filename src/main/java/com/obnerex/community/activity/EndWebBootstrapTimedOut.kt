package com.obnerex.community.activity

import com.obnerex.community.ailtn.buildErrorEvent
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.marker.setEventAttributes
import com.obnerex.community.service.UserManager
import com.salesforce.androidsdk.analytics.model.InstrumentationEventBuilder

/**
 * Marks the event as an error with code "WebBootstrapTimedOut"; the cast to UserManager throws if
 * userManager has another type.
 */
object EndWebBootstrapTimedOut : (InstrumentationEventBuilder) -> Unit {
  override fun invoke(param: InstrumentationEventBuilder) {
    param.setEventAttributes(buildErrorEvent(GlobalServices.userManager as UserManager, errorCode = "WebBootstrapTimedOut"))
  }
}
