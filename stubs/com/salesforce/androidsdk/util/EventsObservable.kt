// Stand-in for the maker's mobile SDK: the SDK's lifecycle events, for whoever follows them.
package com.salesforce.androidsdk.util

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class EventsObservable private constructor() {

    /**
     * The SDK's enum lists many more events.
     */
    enum class EventType { AppCreateComplete }

    private val mutableEvents = MutableSharedFlow<EventType>(replay = 1, extraBufferCapacity = 16)
    val events: SharedFlow<EventType> = mutableEvents.asSharedFlow()

    fun notifyEvent(type: EventType) {
        mutableEvents.tryEmit(type)
    }

    companion object {
        private val instance = EventsObservable()

        @JvmStatic
        fun get() = instance
    }
}
