/*
 * Keeps one process-wide FeatureFlags instance, built from a local SQLite database and a bundled
 * JSON asset, behind the FeatureFlagsService API. bindFeatureFlags must run first, because every
 * other member reads lateinit fields that only it sets. Gater updates, resets and cache checks all
 * go to that one instance, and unbindFeatureFlags closes the database driver.
 */
package com.obnerex.community.featureflags

import android.annotation.SuppressLint
import android.content.Context
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.obnerex.community.featureflag.data.FeatureFlagDatabase
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlinx.serialization.json.JsonElement

@SuppressLint("StaticFieldLeak")
object LibraryFeatureFlagsService: FeatureFlagsService {

    const val jsonFilePath = "featureFlags.json"
    const val SOURCE_HYBRID_MANAGER_GATE = "HybridManagerGate"

    private lateinit var driver: AndroidSqliteDriver
    private lateinit var database: FeatureFlagDatabase
    override lateinit var featureFlags: FeatureFlags

    override fun bindFeatureFlags(context: Context, scopes: List<String>) {
        driver = AndroidSqliteDriver(FeatureFlagDatabase.Schema, context, "com.obnerex.community.data.featureflags.db")
        database = FeatureFlagDatabase(driver)

        // Reads the whole asset into one string. If the asset is missing, open throws after driver
        // and database are set, and featureFlags stays uninitialized.
        val json =
            context.assets.open(jsonFilePath).bufferedReader().use { it.readText() }

        featureFlags = FeatureFlagsImpl(database, json, scopes)
    }

    /**
     * @param map key value to pass the Gater flags from js to the app.
     */
    override fun updateGaterFlags(map: Map<String, JsonElement>) {
        // Gater values are tagged with their own source name, so they are kept apart from flags
        // from other sources.
        featureFlags.updateFlags(SOURCE_HYBRID_MANAGER_GATE, map)
    }

    /**
     * To reset All Feature Flags to default status.
     */
    override fun resetFeatureFlags() {
        // Stored values are cleared, then in-memory ones, and only then is the SDK initialized
        // again.
        featureFlags.clearCache()
        featureFlags.clearMemory()
        featureFlags.initFFSDK()
    }

    /**
     * isFlagsCacheAvailable flag to check cache state.
     */
    override fun isFlagsCacheAvailable(): Boolean {
       return featureFlags.isCacheAvailable
    }

    internal fun unbindFeatureFlags() {
        driver.close()
    }
}
