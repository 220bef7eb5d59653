// Stand-in for the maker's extension SDK cache interface: keyed byte storage a library persists through.
package com.salesforce.mobile.extension.sdk.api.cache

interface Cache {
    fun clear()
    fun load(key: String): ByteArray?
    fun remove(key: String): Boolean
    fun save(data: ByteArray, key: String): Boolean
}
