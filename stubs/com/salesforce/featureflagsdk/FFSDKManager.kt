// Stand-in for the maker's feature flag SDK: flags configured from a bundled JSON, answered from
// developer overrides, data sources (kept in a cache) and defaults.
package com.salesforce.featureflagsdk

import com.salesforce.mobile.extension.sdk.api.cache.Cache
import kotlinx.serialization.json.JsonElement

interface FFSDKManager {
    /** The flags known in the configured scopes. */
    val flags: List<Flag>

    fun configureFlags(json: String, scopes: List<String>, cache: Cache)
    fun value(name: String): Boolean
    fun setDeveloperOverride(name: String, isEnabled: Boolean)
    fun clearDeveloperOverrides()
    fun updateDataSource(dataSource: String, data: Map<String, JsonElement>)
    fun updateFlagsFromCache()
    fun setFlagChangedListener(listener: FlagChangedListener)
}

interface FlagChangedListener {
    fun onFlagChanged(name: String, isEnabled: Boolean)
}

data class Flag(val name: String, val defaultValue: Boolean)
