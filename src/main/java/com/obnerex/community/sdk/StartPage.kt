package com.obnerex.community.sdk

import com.obnerex.community.uri.uriOrNull
import java.net.URI
import kotlinx.coroutines.flow.StateFlow

/**
 * True when this URL is the start page of the current community: the same origin and the same
 * path up to a trailing slash, whatever its query or fragment.
 */
fun String?.isStartPageOf(currentCommunityUrl: StateFlow<URI?>): Boolean {
    // A missing community URL or an unparsable string is never the start page.
    val community = currentCommunityUrl.value ?: return false
    val uri = uriOrNull() ?: return false
    // Ports compare as parsed, so an explicit 443 differs from an unset -1. A path of "/s/"
    // matches "/s".
    return uri.scheme.equals(community.scheme, ignoreCase = true) &&
        uri.host.equals(community.host, ignoreCase = true) &&
        uri.port == community.port &&
        uri.path.orEmpty().trimEnd('/') == community.path.orEmpty().trimEnd('/')
}
