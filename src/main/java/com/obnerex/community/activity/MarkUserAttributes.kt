package com.obnerex.community.activity

import com.obnerex.community.ailtn.buildEventAttr
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.marker.setEventAttributes
import com.salesforce.androidsdk.analytics.model.InstrumentationEventBuilder

/**
 * Adds attributes built from the current user to an instrumentation event.
 */
object MarkUserAttributes : (InstrumentationEventBuilder) -> Unit {
  override fun invoke(builder: InstrumentationEventBuilder) {
    builder.setEventAttributes(buildEventAttr(GlobalServices.userManager))
  }
}
