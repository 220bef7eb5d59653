// Stand-in for the maker's mobile SDK: the analytics events of one user, one file each in the app's files.
package com.salesforce.androidsdk.analytics.store

import com.salesforce.androidsdk.analytics.model.InstrumentationEvent
import java.io.File
import org.json.JSONObject

class EventStoreManager(private val dir: File) {

    fun storeEvent(event: InstrumentationEvent) {
        dir.mkdirs()
        // Written aside and renamed, so a concurrent fetch never reads half an event
        val file = File(dir, "${event.eventId}.tmp")
        // The SDK's event store encrypts each event file; this stub writes plain JSON.
        file.writeText(event.toJson().toString())
        file.renameTo(File(dir, event.eventId))
    }

    /** Oldest first. */
    fun fetchAllEvents(): List<InstrumentationEvent> =
        dir.listFiles { f -> !f.name.endsWith(".tmp") }.orEmpty()
            .mapNotNull { runCatching { InstrumentationEvent(JSONObject(it.readText())) }.getOrNull() }
            .sortedBy { it.startTime }

    fun deleteEvents(eventIds: Collection<String>?) {
        eventIds?.forEach { File(dir, it).delete() }
    }
}
