package com.obnerex.community.navigation.urlloader

import java.net.URI

/**
 * The outcome of UrlLoader2.loadUrl.
 */
sealed class LoadUrlResult {
    /**
     * No page came of the call: NotLoaded when none was loaded, Loading while one is still under
     * way.
     */
    sealed class UrlNotLoaded : LoadUrlResult() {
        object NotLoaded : UrlNotLoaded()
        object Loading : UrlNotLoaded()
    }

    /** The page asked for a signed-in user. */
    object AuthRequired : LoadUrlResult()

    /** [bootstrapJson] is the native navigation JSON the page sent, null when it sent none in time. */
    data class LoadedUrl(val url: URI, val bootstrapJson: String?) : LoadUrlResult()
}
