package com.obnerex.community.uri

import android.net.Uri
import java.net.URI

fun String.toURI(): URI = URI(this)

fun URI.getAndroidUri(): Uri = Uri.parse(toString())

/** The host this URI points at, or null for a URI without one (relative, mailto:, ...). */
fun URI.getDomain(): String? = host

fun domain(url: URI?): String? = url?.host
