// Stand-in for the maker's feature flag SDK manager. The bundled JSON holds
// {"dataSources": [names, first wins], "flags": [{"name", "defaultValue", "scopes": [...]}]};
// each data source's values are kept in the cache under the source's name.
package com.salesforce.featureflagsdk

import com.salesforce.mobile.extension.sdk.api.cache.Cache
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class FFSDKManagerImpl : FFSDKManager {
    override var flags: List<Flag> = emptyList()
        private set

    private var dataSourceNames: List<String> = emptyList()
    private var cache: Cache? = null
    private val sourceValues = mutableMapOf<String, Map<String, Boolean>>()
    private val overrides = mutableMapOf<String, Boolean>()
    private var listener: FlagChangedListener? = null

    override fun configureFlags(json: String, scopes: List<String>, cache: Cache) = changing {
        val config = Json.parseToJsonElement(json).jsonObject
        dataSourceNames = config["dataSources"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()
        flags = config["flags"]?.jsonArray.orEmpty().map { it.jsonObject }
            .filter { flag -> flag["scopes"]?.jsonArray.orEmpty().any { it.jsonPrimitive.content in scopes } }
            .map { Flag(it.getValue("name").jsonPrimitive.content, it["defaultValue"]?.jsonPrimitive?.boolean ?: false) }
        this.cache = cache
        loadSources()
    }

    @Synchronized
    override fun value(name: String): Boolean {
        val flag = flags.firstOrNull { it.name == name } ?: return false
        return overrides[name]
            ?: dataSourceNames.firstNotNullOfOrNull { sourceValues[it]?.get(name) }
            ?: flag.defaultValue
    }

    override fun setDeveloperOverride(name: String, isEnabled: Boolean) = changing { overrides[name] = isEnabled }

    override fun clearDeveloperOverrides() = changing { overrides.clear() }

    override fun updateDataSource(dataSource: String, data: Map<String, JsonElement>) = changing {
        cache?.save(JsonObject(data).toString().toByteArray(), dataSource)
        sourceValues[dataSource] = booleans(data)
    }

    override fun updateFlagsFromCache() = changing { loadSources() }

    override fun setFlagChangedListener(listener: FlagChangedListener) {
        this.listener = listener
    }

    private fun loadSources() {
        sourceValues.clear()
        dataSourceNames.forEach { name ->
            cache?.load(name)?.let { sourceValues[name] = booleans(Json.parseToJsonElement(it.decodeToString()).jsonObject) }
        }
    }

    // Gates may arrive as JSON booleans or as "true"/"false" strings; anything else is no value.
    private fun booleans(data: Map<String, JsonElement>): Map<String, Boolean> =
        data.mapNotNull { (key, value) -> (value as? JsonPrimitive)?.booleanOrNull?.let { key to it } }.toMap()

    /** Applies [change] and reports each flag whose value it changed. */
    private fun changing(change: () -> Unit) {
        val changed = synchronized(this) {
            val before = flags.associate { it.name to value(it.name) }
            change()
            flags.map { it.name to value(it.name) }.filter { (name, now) -> before[name] != now }
        }
        changed.forEach { (name, isEnabled) -> listener?.onFlagChanged(name, isEnabled) }
    }
}
