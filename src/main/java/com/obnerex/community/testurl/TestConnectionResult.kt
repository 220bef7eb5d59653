package com.obnerex.community.testurl

/**
 * Outcome of one request to a site, with the kinds of failure the splash and the site switcher
 * tell apart.
 */
sealed class TestConnectionResult {
    data object Success : TestConnectionResult()

    sealed class Error : TestConnectionResult() {
        data object UnknownHost : Error()
        /** The server's certificate chain does not lead to a trusted root. */
        data object CertificateChainIncomplete : Error()
        /** Expired, not yet valid, or issued for another host. */
        data object CertificateInvalid : Error()
        data class HttpError(val code: Int) : Error()
        data class NotConnectable(val cause: Throwable) : Error()
    }
}
