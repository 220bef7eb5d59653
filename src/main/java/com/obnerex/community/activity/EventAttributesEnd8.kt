package com.obnerex.community.activity

import com.obnerex.community.ailtn.buildEventAttr
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.marker.setEventAttributes
import com.obnerex.community.service.UserManager
import com.salesforce.androidsdk.analytics.model.InstrumentationEventBuilder

/**
 * Sets plain event attributes from the current user manager; the cast throws ClassCastException if
 * it is another type.
 */
internal object EventAttributesEnd8 : (InstrumentationEventBuilder) -> Unit {
    override fun invoke(builder: InstrumentationEventBuilder) {
        builder.setEventAttributes(buildEventAttr(GlobalServices.userManager as UserManager))
    }
}
