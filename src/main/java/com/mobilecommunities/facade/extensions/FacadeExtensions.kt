package com.mobilecommunities.facade.extensions

import com.obnerex.community.uri.withoutSlashS
import com.salesforce.obnerex.facade.api.FacadeCompat
import java.net.MalformedURLException
import java.net.URI
import java.net.URISyntaxException

/**
 * An app is a playground exactly when no servers are configured.
 */
fun FacadeCompat.isPlayground(): Boolean = buildTypeX is BuildTypeX.Playground

/**
 * True when the main community server is a Lightning Web Runtime site.
 */
fun FacadeCompat.isLWR(): Boolean = (buildTypeX as? BuildTypeX.Publisher)?.communityServer?.isLwr == true

/**
 * The community start URL: a site with "/s" gets the "/s/" path, any other site its URL without
 * it.
 */
@Throws(MalformedURLException::class, URISyntaxException::class)
fun URI.toCommunity(hasSlashS: Boolean): URI {
    // A URI that has no "/s" to strip is used as it is.
    val base = withoutSlashS ?: this
    return if (hasSlashS) URI(base.toString().trimEnd('/') + "/s/") else base
}

/**
 * The login server of a site is its URL without the "/s" path.
 */
@Throws(MalformedURLException::class, URISyntaxException::class)
fun URI.toLogin(hasSlashS: Boolean): URI = if (hasSlashS) withoutSlashS ?: this else this
