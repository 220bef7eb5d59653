/*
 * Supplies a single stateless function object that marks an instrumentation event builder as an
 * error with a fixed code, using the shared user manager.
 */
package com.obnerex.community.activity

import com.obnerex.community.ailtn.buildErrorEvent
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.marker.setEventAttributes
import com.salesforce.androidsdk.analytics.model.InstrumentationEventBuilder

/**
 * Marks the event as an error with code "WebBootstrapTimedOut".
 */
object EndWebBootstrapTimedOut : (InstrumentationEventBuilder) -> Unit {
  override fun invoke(builder: InstrumentationEventBuilder) {
    // The user manager is read from GlobalServices on each call, not when the object is created.
    builder.setEventAttributes(buildErrorEvent(GlobalServices.userManager, errorCode = "WebBootstrapTimedOut"))
  }
}
