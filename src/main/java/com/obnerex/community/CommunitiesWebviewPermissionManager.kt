package com.obnerex.community

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import com.obnerex.community.navigation.NavigationPosition
import com.obnerex.community.permissions.Permission
import java.util.concurrent.ConcurrentHashMap

/**
 * The permissions the main screen may ask for, by their request code: Android's answers come back
 * here and go to the permission they belong to, and the page's requests find theirs here.
 */
class CommunitiesWebviewPermissionManager(
    @Suppress("UNUSED_PARAMETER") navigationPosition: NavigationPosition,
) {
    private val permissions = ConcurrentHashMap<Int, Permission>()

    /**
     * A permission added again replaces the one with its code.
     */
    fun addPermissions(vararg permissions: Permission) {
        // Keyed by request code, so no two permissions can share a code.
        permissions.forEach { this.permissions[it.code()] = it }
    }

    /**
     * The narrowest permission added that covers all [androidPermissions], or null.
     */
    fun find(androidPermissions: List<String>): Permission? =
        permissions.values
            .filter { it.name().containsAll(androidPermissions) }
            .minByOrNull { it.name().size }

    fun onRequestPermissionsResult(
        activity: Activity,
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        // A code that no added permission uses is not ours, so that result is ignored.
        val permission = this.permissions[requestCode] ?: return
        // An empty result means the request was interrupted, and it counts as a denial.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            permission.onAllPermissionsGranted(true)
        } else {
            // The rationale is offered when any requested permission needs one, always before the
            // denial is reported.
            if (permissions.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }) {
                permission.onShouldShowRequestPermissionRationale()
            }
            permission.onPermissionDenied(true, activity)
        }
    }
}
