/*
 * Copies a stored site row into a Site, field by field.
 */
package com.obnerex.community.sites

import com.obnerex.community.sites.data.Community_sites

internal fun Community_sites.asSite() = Site(
    id,
    url,
    hasSlashS,
    isActive,
    communityType
)
