// Stand-in for the maker's mobile SDK: the analytics of one user (or of guests): its device attributes and event store.
package com.salesforce.androidsdk.analytics.manager

import com.salesforce.androidsdk.analytics.model.DeviceAppAttributes
import com.salesforce.androidsdk.analytics.store.EventStoreManager
import java.io.File

class AnalyticsManager(dir: File, val deviceAppAttributes: DeviceAppAttributes?) {
    val eventStoreManager = EventStoreManager(dir)
}
