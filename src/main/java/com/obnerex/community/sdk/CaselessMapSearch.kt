package com.obnerex.community.sdk

/**
 * Looks keys up in a map without regard to case, as admin settings may spell them either way.
 */
class CaselessMapSearch(private val map: Map<String, String>) {
    /**
     * An exact match wins, else the first caseless match in iteration order.
     */
    fun search(key: String): String? =
        map[key] ?: map.entries.firstOrNull { it.key.equals(key, ignoreCase = true) }?.value
}
