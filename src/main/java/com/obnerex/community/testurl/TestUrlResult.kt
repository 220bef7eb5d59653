package com.obnerex.community.testurl

import java.net.URI

/**
 * Outcome of testing a URL typed into the site switcher.
 */
sealed class TestUrlResult {
    /** [url] is the URL as entered (scheme added), before it is turned into a community URL. */
    data class Success(val url: URI) : TestUrlResult()
    data object InvalidUrl : TestUrlResult()
    data class ConnectionError(val error: TestConnectionResult.Error) : TestUrlResult()
}
