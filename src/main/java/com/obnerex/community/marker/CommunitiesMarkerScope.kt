package com.obnerex.community.marker

import com.obnerex.community.ailtn.AndroidTime
import com.obnerex.community.data.Logger
import com.obnerex.community.service.SessionManager
import com.salesforce.androidsdk.analytics.SalesforceAnalyticsManager
import com.salesforce.androidsdk.analytics.model.InstrumentationEvent
import com.salesforce.androidsdk.analytics.model.InstrumentationEventBuilder
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Gives the analytics manager that stores the events of the current user.
 */
fun interface MarkerManager {
    /**
     * Called on every record, so each event goes to the store of whichever user is current at that
     * moment.
     */
    fun retrieveAnalyticsManager(): SalesforceAnalyticsManager
}

/**
 * The events of ended markers, for whoever follows them; nothing is kept when nobody does.
 */
object End {
    /**
     * tryEmit never suspends. With a follower, up to 64 events wait in the buffer; past that, or
     * with no follower, an event is dropped.
     */
    val markers = MutableSharedFlow<InstrumentationEvent>(extraBufferCapacity = 64)

    @Suppress("FunctionName")
    fun Marker(event: InstrumentationEvent) {
        markers.tryEmit(event)
    }
}

/**
 * Adds the pairs to the event's attributes; a key already there is replaced.
 */
fun InstrumentationEventBuilder.setAttributes(vararg attributes: Pair<String, Any>): InstrumentationEventBuilder =
    attributes(currentAttributes.apply { attributes.forEach { (key, value) -> put(key, value) } })

/**
 * In the unit of the start and end times, which logEvent reports as ms.
 */
val InstrumentationEvent.duration: Long
    get() = endTime - startTime

/**
 * The app's marker scope: each marker becomes an instrumentation event of the current session,
 * stored in the current user's analytics event store.
 */
class CommunitiesMarkerScope<T : CommunityMarker>(
    val markerManager: MarkerManager,
    val sessionManager: Lazy<SessionManager>,
    private val logger: Lazy<Logger>,
    private val androidTime: AndroidTime,
) : MarkerScope<T> {

    /**
     * What a running start keeps until its end: its time and its end-time callback and bundler.
     */
    private class Started(val startTime: Long, val callback: EventCallback?, val bundler: Bundler)

    /**
     * A concurrent map, so start and end may run on any thread. There is one entry per marker, so
     * a marker runs at most once at a time.
     */
    private val started = ConcurrentHashMap<T, Started>()

    override fun mark(marker: T, block: MarkBlock, callback: EventCallback) =
        record(marker, now(), null, callback) { block(this, this) }

    override fun markError(marker: T, block: MarkBlock) =
        record(marker, now(), InstrumentationEvent.ErrorType.error, null) { block(this, this) }

    override fun markWarn(marker: T, block: MarkBlock) =
        record(marker, now(), InstrumentationEvent.ErrorType.warn, null) { block(this, this) }

    override fun start(marker: T, startOffset: Long, startMode: StartMode, callback: EventCallback?, bundler: Bundler) {
        val start = Started(now() - startOffset, callback, bundler)
        // IfNotStarted keeps an earlier start's time, callback and bundler. Always replaces them.
        if (startMode == StartMode.IfNotStarted) started.putIfAbsent(marker, start) else started[marker] = start
    }

    override fun end(marker: T, bundler: Bundler, callback: EventCallback?) = finish(marker, null, bundler, callback)

    override fun endError(marker: T, bundler: Bundler) =
        finish(marker, InstrumentationEvent.ErrorType.error, bundler, null)

    override fun isStarted(marker: T) = started.containsKey(marker)

    internal fun logEvent(event: InstrumentationEvent) {
        logger.value.i("Marker ${event.name} (${event.duration} ms): ${event.attributes}")
    }

    private fun now() = androidTime.timeIntervalSince1970()

    // An end without a running start records nothing: the marker never started or already ended.
    private fun finish(marker: T, errorType: InstrumentationEvent.ErrorType?, bundler: Bundler, callback: EventCallback?) {
        // remove hands the start to a single end. If two ends race, only one of them records.
        val start = started.remove(marker) ?: return
        // The start's callback runs before the end's.
        record(marker, start.startTime, errorType, { start.callback?.invoke(it); callback?.invoke(it) }) {
            val bundle = mutableMapOf<String, Any>()
            start.bundler(this, bundle)
            // The end's bundler runs after the start's, so on a clash its keys replace the
            // start's.
            bundler(this, bundle)
            // An empty map leaves the event's attributes untouched.
            if (bundle.isNotEmpty()) setAttributes(*bundle.toList().toTypedArray())
        }
    }

    /**
     * A failure while building or storing the event is logged and dropped, so instrumentation
     * never breaks the flow it measures.
     */
    private fun record(
        marker: T,
        startTime: Long,
        errorType: InstrumentationEvent.ErrorType?,
        onComplete: EventCallback?,
        fill: InstrumentationEventBuilder.() -> Unit,
    ) {
        try {
            // The analytics manager is fetched anew on each record, so the current user's store
            // receives the event.
            val builder = InstrumentationEventBuilder.getInstance(markerManager.retrieveAnalyticsManager().analyticsManager)
                .name(marker.name)
                .startTime(startTime)
                .endTime(now())
                .schemaType(if (errorType != null) InstrumentationEvent.SchemaType.LightningError else marker.markerType.schemaType)
            errorType?.let { builder.errorType(it) }
            // fill runs after name, times and schema are set, so a block can override them.
            endMarker(builder.apply(fill), onComplete)
        } catch (t: Throwable) {
            // Throwable, not only Exception, is caught, so no failure here escapes to the caller.
            logger.value.e("Marker ${marker.name} could not be recorded", t)
        }
    }

    private val MarkerType.schemaType
        get() = when (this) {
            MarkerType.Performance -> InstrumentationEvent.SchemaType.LightningPerformance
            MarkerType.Error -> InstrumentationEvent.SchemaType.LightningError
            MarkerType.Interaction -> InstrumentationEvent.SchemaType.LightningInteraction
            MarkerType.PageView -> InstrumentationEvent.SchemaType.LightningPageView
        }
}
