/*
 * Holds one disclosure's data as a plain value; equality, hashing and copy come from the data
 * class.
 */
package com.obnerex.community.prominentdisclosures

import com.obnerex.community.permissions.Permission

data class DisclosureInfoImpl(
    override val permission: Permission,
    override val sources: Set<DisclosureSource>,
    override val header: Int,
    override val usages: List<String>,
    override val image: Int,
) : DisclosureInfo
