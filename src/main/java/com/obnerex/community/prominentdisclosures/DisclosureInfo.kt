package com.obnerex.community.prominentdisclosures

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.obnerex.community.permissions.Permission

/**
 * What the disclosure screen shows before the permission is asked for.
 */
interface DisclosureInfo {
    /**
     * The permission that is asked for once the user continues.
     */
    val permission: Permission
    val sources: Set<DisclosureSource>
    @get:StringRes val header: Int
    /**
     * Each usage text is shown as its own paragraph under the header.
     */
    val usages: List<String>
    @get:DrawableRes val image: Int
}
