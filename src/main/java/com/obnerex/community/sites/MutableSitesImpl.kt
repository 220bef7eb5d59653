/*
 * Passes each write to the site queries, rejecting any URL containing a question mark before an
 * upsert or an active URL change.
 */
package com.obnerex.community.sites

import com.obnerex.community.sites.data.SiteQueries

class MutableSitesImpl(private val siteQueries: SiteQueries): MutableSites {

    override fun setActive(id: String) = siteQueries.setActive(id)

    override fun upsert(id: String, url: String, hasSlashS: Boolean, setActive: Boolean, communityType: CommunityType) {
        checkValidUrl(url)
        // The query takes id fourth, after the URL fields, and the active flag last as 1 or 0.
        siteQueries.upsert(url, hasSlashS, communityType, id, if (setActive) 1L else 0L)
    }

    override fun updateActiveUrl(url: String) {
        checkValidUrl(url)
        siteQueries.updateActiveUrl(url)
    }
    override fun setActiveIfNoneActive(id: String) = siteQueries.setActiveIfNoneActive(id)

    private fun checkValidUrl(url: String) {
        if (Regex("\\?").find(url) != null) throw InvalidUrlException("$url is not a valid community url")
    }
}
