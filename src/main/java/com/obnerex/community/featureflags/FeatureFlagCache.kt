package com.obnerex.community.featureflags

import com.obnerex.community.featureflags.data.FeatureFlagQueries
import com.salesforce.mobile.extension.sdk.api.cache.Cache

/**
 * Byte storage for the feature flag library; each key holds one blob.
 */
class FeatureFlagCache(private val queries: FeatureFlagQueries) : Cache {
    override fun clear() {
        queries.clear()
    }

    override fun load(key: String): ByteArray? {
        return queries.load(key).executeAsOneOrNull()?.data_
    }

    override fun remove(key: String): Boolean {
        // A null query result counts as 0, so the call reports false.
        val value = queries.remove(key).executeAsOneOrNull() ?: 0
        return value > 0
    }

    override fun save(data: ByteArray, key: String): Boolean {
        // Returns true only when the query reports a positive count; a null result means nothing
        // was saved.
        val count = queries.save(key, data).executeAsOneOrNull() ?: 0
        return count > 0
    }

    /**
     * This looks to see if there are rows in the cache database. If so
     * it returns true indicating that there is cache data. If cleared, it will
     * return false indicating that there is no cache data.
     */
    fun hasValues(): Boolean {
        // Any value above zero means at least one row is cached.
        val value = queries.hasFlags().executeAsOneOrNull() ?: 0
        return value > 0
    }
}
