package com.obnerex.community.marker

/**
 * What a marker is named and reported as.
 */
interface CommunityMarker {
    /**
     * Becomes the event's name.
     */
    val name: String
    /**
     * Picks the event's schema, unless the mark is an error or a warning.
     */
    val markerType: MarkerType
}

/**
 * The kind of event a marker becomes.
 */
enum class MarkerType { Performance, Error, Interaction, PageView }

/**
 * Marks a marker kept from the app's earlier analytics.
 */
@Retention(AnnotationRetention.SOURCE)
annotation class Legacy

// Why the session cookies were set again
enum class SessionRefreshCause { OAuthBridgeInterface }

// Which site entry the selected community URL came from
enum class IsCommunitySelectedUrlSource { Main, Sandbox, Custom }
