package com.obnerex.community.activity

import com.obnerex.community.ailtn.buildErrorEvent
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.marker.setEventAttributes
import com.obnerex.community.service.UserManager
import com.salesforce.androidsdk.analytics.model.InstrumentationEventBuilder

/**
 * Builds the same "SurfaceApiDisabled" error attributes as EndSurfaceApiDisabled; the UserManager
 * cast throws on any other type.
 */
object EndSurfaceApiDisabled2 : (InstrumentationEventBuilder) -> Unit {
  override fun invoke(param: InstrumentationEventBuilder) {
    param.setEventAttributes(buildErrorEvent(GlobalServices.userManager as UserManager, errorCode = "SurfaceApiDisabled"))
  }
}
