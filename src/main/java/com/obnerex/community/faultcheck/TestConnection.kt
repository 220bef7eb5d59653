package com.obnerex.community.faultcheck

import com.obnerex.community.testurl.TestConnectionResult
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.net.URI
import java.net.UnknownHostException
import java.security.cert.CertPathBuilderException
import java.security.cert.CertPathValidatorException
import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateNotYetValidException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException

/**
 * Used by every call that passes no client, and built on first use. Connecting and reading each
 * give up after 15 seconds.
 */
private val testClient by lazy {
    OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()
}

/**
 * Loads this URL once (following redirects) and tells apart the ways it can fail. Blocks, so it
 * runs off the main thread.
 */
fun URI.testConnection(client: OkHttpClient = testClient): TestConnectionResult = try {
    // use closes the response on every path, including the failing codes.
    client.newCall(Request.Builder().url(toString()).build()).execute().use { response ->
        if (response.isSuccessful) {
            TestConnectionResult.Success
        } else {
            // Any final code outside 200..299 after redirects, for example 404 or 503.
            TestConnectionResult.Error.HttpError(response.code)
        }
    }
} catch (e: UnknownHostException) {
    // Caught before IOException, which it extends, so a name that does not resolve is not reported
    // as NotConnectable. The same ordering applies to SSLException.
    TestConnectionResult.Error.UnknownHost
} catch (e: SSLException) {
    // A chain that leads to no trusted root fails path building or validation; an expired
    // certificate fails validation too, so its date is checked first. A wrong host is invalid.
    val causes = e.causes().toList()
    when {
        causes.any { it is CertificateExpiredException || it is CertificateNotYetValidException } ->
            TestConnectionResult.Error.CertificateInvalid
        causes.any { it is CertPathBuilderException || it is CertPathValidatorException } ->
            TestConnectionResult.Error.CertificateChainIncomplete
        else -> TestConnectionResult.Error.CertificateInvalid
    }
} catch (e: IOException) {
    TestConnectionResult.Error.NotConnectable(e)
} catch (e: IllegalArgumentException) {
    // OkHttp refuses URLs that are not http(s).
    TestConnectionResult.Error.NotConnectable(e)
}

/**
 * The throwable itself first, then each cause in turn, ending at the first one without a cause.
 */
private fun Throwable.causes(): Sequence<Throwable> = generateSequence(this) { it.cause }
