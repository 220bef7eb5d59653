/*
 * Wraps an FFSDKManager configured from a JSON string, scopes and a database-backed
 * FeatureFlagCache, and mirrors its flags into a StateFlow. Every mutating method calls the
 * manager first and then updateValues, which rebuilds the whole list from the manager's current
 * flags. The change listener registered in init does the same rebuild. isCacheAvailable starts
 * from whether the cache had rows and is later changed by clearCache and updateFlags.
 */
package com.obnerex.community.featureflags

import com.obnerex.community.featureflag.data.FeatureFlagDatabase
import com.salesforce.featureflagsdk.FFSDKManager
import com.salesforce.featureflagsdk.FFSDKManagerImpl
import com.salesforce.featureflagsdk.FlagChangedListener
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.JsonElement

class FeatureFlagsImpl(
    database: FeatureFlagDatabase,
    val json: String,
    val scopes: List<String>,
) : FeatureFlags {
    private val cache = FeatureFlagCache(database.featureFlagQueries)

    /**
     * This initializer runs before the init block, so it reflects the rows present before this
     * instance configures the manager.
     */
    override var isCacheAvailable: Boolean = cache.hasValues()
        private set

    private val ffsdkManager: FFSDKManager = FFSDKManagerImpl()
    private val _values: MutableStateFlow<List<FeatureFlag>>
    override val values: StateFlow<List<FeatureFlag>>

    init {
        // Load anything we have from the FFS file or from the cache of any previous downloads from the server
        ffsdkManager.configureFlags(json, scopes, cache)

        // _values must be assigned before the listener is registered, because the listener writes
        // to it through updateValues.
        _values = MutableStateFlow(flags())
        ffsdkManager.setFlagChangedListener(object : FlagChangedListener {
            override fun onFlagChanged(name: String, isEnabled: Boolean) {
                updateValues()
            }

        })

        values = _values.asStateFlow()
    }

    override fun initFFSDK() {
        ffsdkManager.configureFlags(json, scopes, cache)
        updateValues()
    }

    override fun getValue(flag: FeatureFlagName): Boolean {
        return ffsdkManager.value(flag.key)
    }

    override fun value(flag: FeatureFlagName): Flow<Boolean> {
        // A flag missing from the list maps to false. The flow emits on every list replacement,
        // even when this flag's value is unchanged.
        return _values.map {
            val found = it.firstOrNull { f -> f.name == flag.key }
            found != null && found.isEnabled
        }
    }

    override fun setInMemoryValue(flag: FeatureFlagName, isEnabled: Boolean) {
        ffsdkManager.setDeveloperOverride(flag.key, isEnabled)
        updateValues()
    }

    override fun clearMemory() {
        ffsdkManager.clearDeveloperOverrides()
        updateValues()
    }

    /**
     * The order matters here: clear the stored rows, reload the manager from the now empty cache,
     * and then republish the list.
     */
    override fun clearCache() {
        cache.clear()
        ffsdkManager.updateFlagsFromCache()
        isCacheAvailable = false
        updateValues()
    }

    override fun updateFlags(dataSource: String, data: Map<String, JsonElement>) {
        ffsdkManager.updateDataSource(dataSource, data)
        // Flags came from a data source, so say we have a (new) cache. The list of flags
        // will get updated.
        isCacheAvailable = true
        updateValues()
    }

    /**
     * Pairs each flag name the manager knows with its current value from the manager.
     */
    private fun flags() = ffsdkManager.flags.map {
        FeatureFlag(it.name, ffsdkManager.value(it.name))
    }

    private fun updateValues() {
        _values.value = flags()
    }
}
