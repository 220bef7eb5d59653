/*
 * A plain value for one stored community site and whether it is active.
 */
package com.obnerex.community.sites

data class Site(
    val id: String,
    val url: String,
    val hasSlashS: Boolean,
    val isActive: Boolean,
    val communityType: CommunityType
)
