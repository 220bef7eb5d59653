package com.obnerex.community.permissions

import android.app.Activity
import com.salesforce.obnerex.facade.api.UserPermissionCompat

/**
 * Stands in for a permission the app does not ask for (not in the app configuration, or not on
 * this Android version): it names no Android permission, so it never needs a grant.
 */
class NoOpPermission : BaseStandardPermission(), RequestablePermission {
    override val displayName: Int = 0

    /**
     * Empty, so needsGrant is false and the manager reports it granted without asking.
     */
    override fun name(): List<String> = emptyList()

    override fun code() = 0

    override fun facadeType(): UserPermissionCompat? = null

    /**
     * With nothing to grant, the manager reports it granted at once and never asks.
     */
    override fun requestPermission(activity: Activity) {
        // nothing to ask for
    }
}
