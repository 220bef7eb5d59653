/*
 * Caches one navigation JSON string per community URL in a database, keyed by whatever the current
 * community URL StateFlow holds at the moment of each call. get reads the entry for that URL, and
 * remember upserts it with a timestamp. get returns Remembered only when a URL is set and a row
 * exists; every other case returns ShouldRemember. Query errors in get, recallAll and remember are
 * logged and turned into fallback results, while forget lets errors from removeAll propagate.
 */
package com.obnerex.community.faultcheck

import androidx.annotation.VisibleForTesting
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.data.Logger
import com.obnerex.community.globaldata.data.NativeNavigationCacheQueries
import com.obnerex.community.sdk.CurrentCommunityUrlManager
import java.net.URI
import java.time.Instant
import kotlinx.coroutines.flow.StateFlow

class NavigationMemory(
    private val navQueries: NativeNavigationCacheQueries,
    private val currentCommunityUrl: StateFlow<URI?> = CurrentCommunityUrlManager.currentCommunityUrl,
    private val logger: Logger = GlobalServices.logger
) {
    /**
     * Three separate paths fall back to ShouldRemember: no current URL, no stored row, or an
     * exception from the query.
     */
    fun get(): NavigationMemoryResult {
        val community = currentCommunityUrl.value?.toString()
        if (community.isNullOrEmpty()) {
            logger.i("The navigation memory can't return JSON because the current URL is null.")
            return NavigationMemoryResult.ShouldRemember
        }
        try {
            val json = navQueries.select(community)
                    .executeAsOneOrNull()
                    ?.json
            // A row written by remember(null) holds an empty string rather than null, so it comes
            // back as Remembered("") here.
            if (json == null) {
                logger.i("The navigation memory is empty for url: $community")
                return NavigationMemoryResult.ShouldRemember
            }
            logger.i("The navigation memory is returning remembered JSON for url: $community")
            return NavigationMemoryResult.Remembered(json)
        } catch (e: Exception) {
            logger.e("The navigation memory had a problem getting JSON for url: $community", e)
            return NavigationMemoryResult.ShouldRemember
        }
    }

    @VisibleForTesting
    internal fun recallAll(): List<String> {
        return try {
            val community = getCurrentUrlOrNull()
            // With no current URL, the empty string is passed through as the selectAll argument.
            navQueries.selectAll(community ?: "")
                .executeAsList()
                .map { it.json }
        } catch (e: Exception) {
            logger.e("The navigation memory had a problem recalling all entries.", e)
            return emptyList()
        }
    }

    /**
     * Returns null when there is no current URL or the upsert throws; otherwise it returns the
     * exact stored value, so a null argument yields Remembered("").
     */
    fun remember(json: String?): NavigationMemoryResult.Remembered? {
        logger.i("The navigation memory has been requested to remember JSON.")
        val community = getCurrentUrlOrNull()
        if (community == null) {
            logger.i("The navigation can't remember JSON because the current URL is null.")
            return null
        }
        val jsonOrEmpty = json.orEmpty()
        try {
            navQueries.upsert(
                community = community,
                // Null JSON is stored as empty so the response counts as "known"
                // rather than completely unknown.
                json = jsonOrEmpty,
                lastUpdated = Instant.now().toEpochMilli()
            )
            logger.i("The navigation memory has remembered JSON for url: $community")
            return NavigationMemoryResult.Remembered(jsonOrEmpty)
        } catch (e: Exception) {
            logger.e("The navigation memory had a problem remembering JSON for url: $community", e)
            return null
        }
    }

    private fun getCurrentUrlOrNull(): String? {
        // An empty URL string counts as missing, which matches the isNullOrEmpty check in get.
        return currentCommunityUrl.value?.toString()?.takeIf { it.isNotEmpty() }
    }

    fun forget() {
        // Clears the rows for every community, not only the current one.
        navQueries.removeAll()
        logger.i("The navigation memory has been cleared.")
    }
}
