/*
 * Groups small app-wide checks in one object: login state from the GlobalServices user manager,
 * the community type of the active site, whether notifications may be posted, and a snapshot of
 * device memory. getCommunityType suspends until the active-site flow emits a non-null site, then
 * reads only that first one.
 */
package com.obnerex.community.utils

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.model.AuthState
import com.obnerex.community.service.PlayPubServices
import com.obnerex.community.sites.CommunityType
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

object AppUtils {

    /**
     * True only for AuthState.IsLoggedIn, so every other state counts as logged out.
     */
    fun isUserLoggedIn() = GlobalServices.userManager.authState == AuthState.IsLoggedIn

    // Waits for the first active site and returns its community type
    suspend fun getCommunityType(): CommunityType {
        // If the flow never emits a non-null site, the caller stays suspended.
        return PlayPubServices.sites.active.filterNotNull().first().communityType
    }

    fun isPostNotificationPermissionGranted(context: Context): Boolean {
        return when {
            // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU). On older
            // versions the grant is assumed, so this returns true.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
            }
            else -> true
        }
    }

    fun getAvailableMemory(context: Context): ActivityManager.MemoryInfo {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        // getMemoryInfo fills the passed object in place. The fresh instance is returned holding
        // current values such as availMem and lowMemory.
        activityManager.getMemoryInfo(memoryInfo)
        return memoryInfo
    }
}
