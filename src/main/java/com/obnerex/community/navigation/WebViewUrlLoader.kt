package com.obnerex.community.navigation

import java.net.URI

/**
 * Puts a page into a tab's web view, without waiting for it.
 */
interface WebViewUrlLoader {
    /**
     * Returns once the load has started; readiness is awaited through UrlLoaderCallback.
     */
    suspend fun loadUrl(url: URI)

    suspend fun openRecord(pageRef: String)
}
