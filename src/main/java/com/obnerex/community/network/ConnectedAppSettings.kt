package com.obnerex.community.network

import com.obnerex.community.app.GlobalServices
import com.salesforce.androidsdk.rest.RestClient
import okhttp3.Request
import org.json.JSONObject

/**
 * The connected app's custom attributes (admin settings such as DISABLE_POST_NOTIFICATION) for the
 * signed-in user, read from the site's user info service.
 */
class ConnectedAppSettings {

    /**
     * Blocks on the network, so callers run it off the main thread. A failed request gives an
     * empty map and leaves [map] as it was.
     */
    fun retrieveNetworkSettings(restClient: RestClient): Map<String, String> = try {
        // Without client info there is no site to ask, and the catch below gives the empty map.
        val url = restClient.clientInfo?.resolveUrl(USER_INFO_PATH) ?: error("No client info")
        // The client's own calls carry the user's token.
        val request = Request.Builder().url(url.toString()).build()
        // use closes the response, body included, on every path, also when check throws.
        restClient.okHttpClientBuilder.build().newCall(request).execute().use { response ->
            check(response.isSuccessful) { "User info request failed with ${response.code}" }
            // A missing body or missing custom_attributes object still counts as success: the
            // empty map replaces map.
            val attributes = JSONObject(response.body?.string().orEmpty()).optJSONObject(CUSTOM_ATTRIBUTES)
            (attributes?.keys()?.asSequence()?.associateWith { attributes.getString(it) } ?: emptyMap())
                .also { map = it }
        }
    } catch (exception: Exception) {
        // Any failure ends here, including an unsuccessful status from the check above and
        // unparsable JSON.
        GlobalServices.logger.i("Connected app settings not retrieved: ${exception.message}")
        emptyMap()
    }

    companion object {
        private const val USER_INFO_PATH = "/services/oauth2/userinfo"
        private const val CUSTOM_ATTRIBUTES = "custom_attributes"

        /**
         * The settings of the last successful retrieval; empty until then.
         */
        @Volatile
        var map: Map<String, String> = emptyMap()
            private set
    }
}
