package com.obnerex.community.prominentdisclosures

import com.obnerex.community.permissions.Permission

/**
 * Shows the disclosure of a permission (where it has one) in the current screen, then asks Android
 * for the permission once the user continues.
 */
interface ProminentDisclosureManager {
    /**
     * Requests are handled one at a time, in order. [onResult] gets whether the permission ended
     * granted; it is false when the user asked to be asked later.
     */
    fun showDisclosureFor(permission: Permission, onResult: (Boolean) -> Unit = {})
}
