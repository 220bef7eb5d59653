package com.obnerex.community.navigation

/**
 * The loading signals of the page in a tab's web view, which a URL loader waits on.
 */
interface UrlLoaderCallback {
    /** Forgets the signals of the previous page. */
    suspend fun reset()

    /** The native navigation JSON the page bootstrapped with, or null. */
    suspend fun awaitBootstrapped(): String?

    suspend fun awaitVisuallyReady()

    /**
     * Suspends until the current page signals that its JavaScript is ready.
     */
    suspend fun awaitJSReady()
}
