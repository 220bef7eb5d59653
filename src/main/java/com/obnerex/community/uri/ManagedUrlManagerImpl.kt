package com.obnerex.community.uri

import java.net.URI
import java.util.concurrent.ConcurrentHashMap

/**
 * Finds where the URL rules say a link opens. Each rule is a regular expression the whole URL must
 * match.
 */
class ManagedUrlManagerImpl(private val source: MutableManagedUrlSourceImpl) {

    /** Each rule's pattern is compiled once, as links are matched on every page load. */
    private val regexes = ConcurrentHashMap<String, Result<Regex>>()

    /**
     * The specific rules come before withinApp, whose patterns usually cover the whole site, and
     * logout comes first since logout pages live on the site too. Null when no rule matches.
     */
    fun match(url: URI): Location2.Managed? {
        val rules = source.urlManagement.value
        val text = url.toString()
        fun List<String>.matchesUrl() = any { pattern ->
            // A malformed pattern in the configuration matches nothing rather than breaking links.
            regexes.getOrPut(pattern) { runCatching { Regex(pattern) } }.getOrNull()
                ?.let { regex -> runCatching { regex.matches(text) }.getOrDefault(false) } ?: false
        }
        return when {
            rules.logout.matchesUrl() -> Location2.Managed.Logout(url)
            rules.external.matchesUrl() -> Location2.Managed.External(url)
            rules.externalBrowser.matchesUrl() -> Location2.Managed.ExternalBrowser(url)
            rules.inAppBrowser.matchesUrl() -> Location2.Managed.InAppBrowser(url)
            rules.sharedCookie.matchesUrl() -> Location2.Managed.SharedCookie(url)
            rules.withinApp.matchesUrl() -> Location2.Managed.WithinApp(url)
            else -> null
        }
    }
}
