/*
 * Flags an instrumentation event builder for snapshot detection through a stateless function
 * object.
 */
package com.obnerex.community.activity

import com.obnerex.community.marker.setSnapshotDetection
import com.salesforce.androidsdk.analytics.model.InstrumentationEventBuilder

object MarkSnapshotDetection : (InstrumentationEventBuilder) -> Unit {
  override fun invoke(builder: InstrumentationEventBuilder) {
    // The value setSnapshotDetection returns is passed to attributes, which stores it.
    builder.attributes(builder.setSnapshotDetection(true))
  }
}
