package com.obnerex.community.activity

import com.obnerex.community.ailtn.buildEventAttr
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.marker.setEventAttributes
import com.obnerex.community.service.UserManager
import com.salesforce.androidsdk.analytics.model.InstrumentationEventBuilder

/**
 * Same attributes as EndUserAttributes; the cast to UserManager throws if GlobalServices holds
 * another implementation.
 */
object EndUserAttributes2 : (InstrumentationEventBuilder) -> Unit {
  override fun invoke(param: InstrumentationEventBuilder) {
    param.setEventAttributes(buildEventAttr(GlobalServices.userManager as UserManager))
  }
}
