package com.obnerex.community.featureflags

import android.content.Context
import kotlinx.serialization.json.JsonElement

/**
 * API interface for interacting with Feature Flags.
 */
@Suppress("detekt:TooManyFunctions")
interface FeatureFlagsService {

    /**
     * Binds Android(context) and initializes SDK to fetch latest flags.
     *
     * @param context The app context
     * @param scopes SDK selected scopes.
     */
    fun bindFeatureFlags(context: Context, scopes: List<String>)

    /**
     * Instance of [FeatureFlags] to check values.
     */
    val featureFlags: FeatureFlags

    /**
     * Set the Gater flags from java script layer. sends it to sdk to make single source of truth.
     * @param map key value to pass the Gater flags from js to the app.
     */
    fun updateGaterFlags(map: Map<String, JsonElement>)

    /**
     * To reset All Feature Flags to default status.
     */
    fun resetFeatureFlags()

    /**
     * isFlagsCacheAvailable flag to check cache state.
     */
    fun isFlagsCacheAvailable(): Boolean

    /**
     * Helper util to get list of scopes supported.
     */
    companion object {
        const val SCOPE_DEVELOPMENT = "Development"
        const val SCOPE_RELEASE = "Release"

        /**
         * Built on each read and holds only SCOPE_RELEASE. SCOPE_DEVELOPMENT is declared but never
         * added, so callers using this list bind release-scoped flags only.
         */
        val featureFlagScopes:List<String>
            get() {
                return listOf(SCOPE_RELEASE)
            }
    }
}
