package com.obnerex.community.marketingcloud

import androidx.fragment.app.FragmentActivity
import com.obnerex.community.permissions.Permission
import kotlinx.coroutines.flow.StateFlow

/**
 * Overloaded enablePush: one form takes no argument, the other takes the permission result from
 * the caller.
 */
interface MarketingCloudManager {

    val profileId: StateFlow<String?>

    fun updateContactKey()

    val status: StateFlow<MarketingCloudStatus>

    fun enableGeofencePush()

    fun disableGeofencePush()

    fun enablePush()

    fun enablePush(permissionGranted: Boolean)

    suspend fun enableSdk(key: MarketingCloudKey)

    suspend fun disable()

    fun isLocationEnabled(key: MarketingCloudKey): Boolean

    /**
     * @return True if push is enabled, or false otherwise.
     */
    suspend fun isPushEnable(): Boolean

    /**
     * Checks if data receive from firebase cloud messaging came from SFMC
     */
    fun isMarketingCloudPush(data: Map<String, String>): Boolean

    /**
     * Handles deeplink or notification opener for MarketingCloud messaging
     */
    fun handleMessage(message: Map<String, String>)

    fun registerForGeofencePushIfNeeded(
        locationPermission: Permission,
        activity: FragmentActivity,
    )

    /**
     * Request code for location permission prompts; it fits below 65536, as Android request codes
     * must.
     */
    companion object {
        const val REQUEST_LOCATION_PERMISSIONS = 36693
    }
}
