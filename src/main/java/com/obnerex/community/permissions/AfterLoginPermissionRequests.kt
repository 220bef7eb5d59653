package com.obnerex.community.permissions

import androidx.fragment.app.FragmentActivity
import com.obnerex.community.app.GlobalServices

/**
 * The permissions a signed-in user is asked for once the site shows: notifications, then location,
 * then background location (Android grants that one only after location).
 */
class AfterLoginPermissionRequests(
    private val postNotificationsPermission: RequestablePermission,
    private val locationPermission: Permission,
    private val backgroundLocationPermission: Permission,
) {
    /**
     * Ones already granted report that at once; the others are queued on the disclosure manager,
     * which asks them one after the other.
     */
    fun requestLoginPermissions(activity: FragmentActivity) {
        // Order matters: the manager handles requests in queue order, so location is settled
        // before background location is asked.
        listOf(postNotificationsPermission, locationPermission, backgroundLocationPermission).forEach {
            if (it.needsGrant(activity)) {
                GlobalServices.prominentDisclosureManager.showDisclosureFor(it)
            } else {
                // Already granted, so no disclosure and no dialog; false means the grant did not
                // come from the dialog.
                it.onAllPermissionsGranted(false)
            }
        }
    }
}
