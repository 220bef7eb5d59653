/*
 * Supplies a profile identifier for the push profile contract, and this implementation always
 * answers null whatever its inputs.
 */
package com.obnerex.community.marketingcloud.profileid

import com.obnerex.community.featureflags.FeatureFlags
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marketingcloud.ProfileIdProvider

internal class MarketingCloudProfileIdProvider(
    private val userManager: Any,
    private val deviceId: String,
    private val okHttpRestService: Any,
    markerScope: MarkerScope<GlobalMarker>,
    private val featureFlags: FeatureFlags
) : ProfileIdProvider {

    /**
     * The Nothing? return type makes null the only possible result, whatever isDelayedRegistration
     * is.
     */
    override fun getProfileId(isDelayedRegistration: Boolean): Nothing? = null
}
