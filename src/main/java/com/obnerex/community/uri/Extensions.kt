package com.obnerex.community.uri

import java.net.URI
import java.net.URL

fun String?.uriOrNull(): URI? = runCatching { URI(this) }.getOrNull()

/** Schemes of what a WebView shows itself; a link of any other scheme opens in another app. */
val WEBVIEW_SCHEMES = setOf("http", "https", "about", "data", "blob", "javascript")

val URI.withoutSlashS: URI? get() = toString().replace(Regex("/s(/)?$"), "/").uriOrNull()

val URI.hasSlashS: Boolean get() = toString().contains(Regex("/s(/)?$"))

val URI.withoutQueryParams: URI?
    get() = toURL().run { URL(protocol, host, port, path) }.toString().uriOrNull()

val URI.domain: URI
    get() {
        val url = toURL()
        // Falls back to the original URI when the rebuilt origin cannot be parsed.
        return URL(url.protocol, url.host, url.port, "").toString().uriOrNull() ?: this
    }

val URI.isTest: Boolean
    get() = false
