package com.obnerex.community.marker

import com.salesforce.androidsdk.analytics.model.InstrumentationEvent
import com.salesforce.androidsdk.analytics.model.InstrumentationEventBuilder

/**
 * Fills the event of a mark. The builder is both receiver and argument, so a block may use this
 * or it.
 */
typealias MarkBlock = InstrumentationEventBuilder.(InstrumentationEventBuilder) -> Unit

/**
 * Fills the event of a started marker, at its end; pairs put into the map are added to the
 * event's attributes.
 */
typealias Bundler = InstrumentationEventBuilder.(MutableMap<String, Any>) -> Unit

// Gets the stored event
typealias EventCallback = (InstrumentationEvent) -> Unit

/**
 * How start treats a marker that is already running.
 */
enum class StartMode {
    // A new start replaces a running one
    Always,
    // A running start keeps its time
    IfNotStarted,
}

/**
 * Records markers as instrumentation events: a mark is one moment, a start and its end give a
 * duration.
 */
interface MarkerScope<T : CommunityMarker> {
    // Split from the one below so that a trailing lambda is the block
    fun mark(marker: T, block: MarkBlock = {}) = mark(marker, block) {}

    /**
     * The callback gets the event once it is stored.
     */
    fun mark(marker: T, block: MarkBlock, callback: EventCallback)

    // For a function value such as an (InstrumentationEventBuilder) -> Unit object; lambdas go above
    fun <F : (InstrumentationEventBuilder) -> Unit> mark(marker: T, block: F) = mark(marker) { block(this) }

    /**
     * Records the marker with an error type. Neither this nor markWarn takes a callback.
     */
    fun markError(marker: T, block: MarkBlock = {})

    fun markWarn(marker: T, block: MarkBlock = {})

    /**
     * startOffset is how long ago, in ms, the marker really started. The callback and bundler run
     * when the marker ends, before those of the end.
     */
    fun start(
        marker: T,
        startOffset: Long = 0L,
        startMode: StartMode = StartMode.Always,
        callback: EventCallback? = null,
        bundler: Bundler = {},
    )

    /**
     * Lets a mode be given without naming the other defaulted arguments.
     */
    fun start(marker: T, mode: StartMode) = start(marker, startMode = mode)

    // As with mark, a trailing lambda is the bundler
    fun end(marker: T, bundler: Bundler = {}) = end(marker, bundler, null)

    fun end(marker: T, bundler: Bundler, callback: EventCallback?)

    /**
     * As with mark, this overload takes a function value as the bundler.
     */
    fun <F : (InstrumentationEventBuilder) -> Unit> end(marker: T, bundler: F) = end(marker, { bundler(this) })

    fun endError(marker: T, bundler: Bundler = {})

    /**
     * True from a start until its end.
     */
    fun isStarted(marker: T): Boolean
}
