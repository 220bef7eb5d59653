/*
 * Implements MarketingCloudManager with fixed results. Both state flows keep their initial values,
 * every query returns false, and every command returns without effect. Because no method changes
 * state, callers can invoke them in any order and always observe the same values.
 */
package com.obnerex.community.marketingcloud

import android.app.Application
import androidx.fragment.app.FragmentActivity
import com.obnerex.community.deeplink.DeepLinkManager
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.permissions.Permission
import com.obnerex.community.prominentdisclosures.ProminentDisclosureManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class MarketingCloudManagerImpl(
    private val application: Application,
    private val marketingCloudItems: Any,
    private val marketingCloudProfileIdProvider: Any,
    private val firebaseDelegate: Any,
    private val notificationCustomizationOptions: Any,
    private val deepLinkManager: DeepLinkManager,
    private val prominentDisclosureManager: ProminentDisclosureManager,
    coroutineScope: CoroutineScope,
    markerScope: MarkerScope<GlobalMarker>,
) : MarketingCloudManager {

    /**
     * Declared as read-only StateFlow and never emitted to here, so collectors only ever receive
     * null.
     */
    override val profileId: StateFlow<String?> = MutableStateFlow(null)
    /**
     * Nothing in this class emits a new status, so it remains Unknown.
     */
    override val status: StateFlow<MarketingCloudStatus> = MutableStateFlow(MarketingCloudStatus.Unknown)

    /**
     * Always false, so push reads as disabled to every caller.
     */
    override suspend fun isPushEnable(): Boolean {
        return false
    }

    /**
     * Returns at once without suspending; the key is not read.
     */
    override suspend fun enableSdk(key: MarketingCloudKey) {
        // do nothing
    }

    override suspend fun disable() {
        // do nothing
    }

    override fun disableGeofencePush() {
        // do nothing
    }

    override fun enableGeofencePush() {
        // do nothing
    }

    override fun enablePush() {
        // do nothing
    }

    override fun enablePush(permissionGranted: Boolean) {
        // do nothing
    }

    override fun handleMessage(message: Map<String, String>) {
        // do nothing
    }

    /**
     * Returns false for every key.
     */
    override fun isLocationEnabled(key: MarketingCloudKey): Boolean {
        return false
    }

    /**
     * Every data map, whatever its contents, is classified as not from Marketing Cloud.
     */
    override fun isMarketingCloudPush(data: Map<String, String>): Boolean {
        return false
    }

    /**
     * Requests no permission and does not touch the activity.
     */
    override fun registerForGeofencePushIfNeeded(
        locationPermission: Permission,
        activity: FragmentActivity,
    ) {
        // do nothing
    }

    /**
     * Has no effect on profileId, which stays null.
     */
    override fun updateContactKey() {
        // do nothing
    }
}
