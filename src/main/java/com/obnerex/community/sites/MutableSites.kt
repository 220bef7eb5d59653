/*
 * Writes to stored sites: upserting, choosing the active site, and changing the active URL.
 */
package com.obnerex.community.sites

interface MutableSites {
    fun setActive(id: String)
    fun upsert(id: String, url: String, hasSlashS: Boolean, setActive: Boolean, communityType: CommunityType)
    fun updateActiveUrl(url: String)
    fun setActiveIfNoneActive(id: String)
}
