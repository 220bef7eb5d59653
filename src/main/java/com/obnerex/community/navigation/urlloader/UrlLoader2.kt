package com.obnerex.community.navigation.urlloader

import java.net.URI

/**
 * Loads a tab's pages and waits until each has bootstrapped, auth was required, or the load
 * failed.
 */
interface UrlLoader2 {
    /**
     * The mode decides which URL is loaded, if any; see LoadUrlMode.
     */
    suspend fun loadUrl(mode: LoadUrlMode): LoadUrlResult

    /** Opens a record page (pageRef JSON) through the site's JavaScript API, starting on [startPage]. */
    suspend fun openRecord(pageRef: String, startPage: URI): OpenRecordResult

    suspend fun reset()
}
