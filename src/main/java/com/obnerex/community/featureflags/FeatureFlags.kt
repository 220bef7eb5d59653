/*
 * Declares the feature flag contract: a StateFlow of all flags, single-flag reads, in-memory
 * developer overrides, cache clearing, updates from a named data source, and manager setup.
 */
package com.obnerex.community.featureflags

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonElement

interface FeatureFlags {
    val values: StateFlow<List<FeatureFlag>>

    fun getValue(flag: FeatureFlagName): Boolean
    fun value(flag: FeatureFlagName): Flow<Boolean>

    // Developer override methods
    fun setInMemoryValue(flag: FeatureFlagName, isEnabled: Boolean)
    fun clearMemory()
    fun clearCache()

    fun updateFlags(dataSource: String, data: Map<String, JsonElement>)

    fun initFFSDK()

    val isCacheAvailable: Boolean
}
