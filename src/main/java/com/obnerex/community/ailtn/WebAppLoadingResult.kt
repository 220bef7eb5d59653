package com.obnerex.community.ailtn

/**
 * How long awaitBootstrapped waits for the page's webAppBootstrapDone before going on without
 * native navigation JSON.
 */
const val NAVIGATION_BOOTSTRAP_TIMEOUT = 10_000L

/**
 * A loading signal of the web app: Waiting until the page reports it, then Done with the native
 * navigation JSON the page sent, if any.
 */
sealed class WebAppLoadingResult {
    /**
     * The page has not reported yet.
     */
    object Waiting : WebAppLoadingResult()
    /**
     * A null value means there is no native navigation JSON to use.
     */
    data class Done(val nativeNavigationJson: String?) : WebAppLoadingResult()
}
