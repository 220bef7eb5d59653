// Stand-in for the maker's mobile SDK: the analytics of each user and of guests, and their publishing to the org.
package com.salesforce.androidsdk.analytics

import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.analytics.manager.AnalyticsManager
import com.salesforce.androidsdk.analytics.model.DeviceAppAttributes
import com.salesforce.androidsdk.analytics.transform.AILTNTransform
import com.salesforce.androidsdk.app.SalesforceSDKManager
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class SalesforceAnalyticsManager private constructor(key: String, private val account: UserAccount?) {

    enum class SalesforceAnalyticsPublishingType { PublishOnAppBackground, PublishDisabled }

    val analyticsManager = AnalyticsManager(
        File(SalesforceSDKManager.getInstance().appContext.filesDir, "analytics/$key"),
        getDeviceAppAttributes(),
    )

    val eventStoreManager get() = analyticsManager.eventStoreManager

    /**
     * Sends the user's stored events to the org's logging service and drops them once it took them.
     * Blocks on the network; guests' events stay stored. The publishing type governs only the publishing on
     * app background, not this call.
     */
    fun publishAllEvents() {
        if (account == null) return
        val events = eventStoreManager.fetchAllEvents().ifEmpty { return }
        val transform = AILTNTransform()
        val lines = events.map { JSONObject().put("code", "ailtn").put("data", transform.transform(it)) }
        val client = SalesforceSDKManager.getInstance().clientManager.peekRestClient(account)
        val url = client.clientInfo?.resolveUrl(PUBLISH_PATH) ?: return
        val body = JSONObject().put("logLines", JSONArray(lines)).toString().toRequestBody("application/json".toMediaType())
        client.okHttpClientBuilder.build().newCall(Request.Builder().url(url.toString()).post(body).build()).execute().use {
            if (it.isSuccessful) eventStoreManager.deleteEvents(events.map { e -> e.eventId })
        }
    }

    companion object {
        private const val PUBLISH_PATH = "services/data/v62.0/connect/proxy/app-analytics-logging"
        private val instances = ConcurrentHashMap<String, SalesforceAnalyticsManager>()

        @Volatile
        internal var publishingType = SalesforceAnalyticsPublishingType.PublishOnAppBackground
            private set

        @JvmStatic
        fun setAnalyticsPublishingType(type: SalesforceAnalyticsPublishingType) {
            publishingType = type
        }

        @JvmStatic
        fun getUnauthenticatedInstance() = instance("unauthenticated", null)

        @JvmStatic
        fun getInstance(account: UserAccount) = getInstance(account, account.communityId)

        @JvmStatic
        fun getInstance(account: UserAccount, communityId: String?) =
            instance("${account.orgId}_${account.userId}" + (communityId?.let { "_$it" } ?: ""), account)

        /** Null until the SDK is initialized. */
        @JvmStatic
        fun getDeviceAppAttributes(): DeviceAppAttributes? = SalesforceSDKManager.peekInstance()?.let { DeviceAppAttributes.of(it) }

        private fun instance(key: String, account: UserAccount?) =
            instances.getOrPut(key) { SalesforceAnalyticsManager(key, account) }
    }
}
