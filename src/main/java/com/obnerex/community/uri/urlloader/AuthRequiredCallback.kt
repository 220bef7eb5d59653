package com.obnerex.community.uri.urlloader

/**
 * Tells a URL loader whether the page it just loaded asked for a signed-in user.
 */
interface AuthRequiredCallback {
    suspend fun awaitIsAuthRequired(): Boolean
}
