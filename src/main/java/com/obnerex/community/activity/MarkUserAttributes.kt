package com.obnerex.community.activity

import com.obnerex.community.ailtn.buildEventAttr
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.marker.setEventAttributes
import com.obnerex.community.service.UserManager
import com.salesforce.androidsdk.analytics.model.InstrumentationEventBuilder

/**
 * Adds attributes built from the current user to an instrumentation event; the cast throws
 * ClassCastException if userManager is not a UserManager.
 */
object MarkUserAttributes : (InstrumentationEventBuilder) -> Unit {
  override fun invoke(param: InstrumentationEventBuilder) {
    param.setEventAttributes(buildEventAttr(GlobalServices.userManager as UserManager))
  }
}
