package com.obnerex.community.service

import java.net.URI

/**
 * Only the fields cookie setup needs; additionalOauthValues supplies the optional cookie name and
 * extra cookie values.
 */
data class ReducedUserAccount(
    val authToken: String?,
    val communityUrl: String?,
    val instanceServer: String?,
    val additionalOauthValues: Map<String, String>,
) {

    /**
     * The community URL stripped down to scheme and host. If the URL can't be parsed, the full URL is used.
     */
    internal val host: String?
        get() = runCatching { URI.create(communityUrl).host?.let { "https://$it" } }.getOrElse { communityUrl }
}
