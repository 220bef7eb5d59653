package com.obnerex.community.feedback

import android.app.Application
import com.salesforce.androidsdk.analytics.SalesforceAnalyticsManager
import com.salesforce.androidsdk.analytics.model.DeviceAppAttributes
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient

/**
 * Uploads the device's logs to the log upload service at url, which comes from the app-center
 * section of the app configuration.
 */
class AppCenterLogUploader(
    val application: Application,
    private val url: String,
    val localLogConsumer: CommunityLocalLogConsumer,
    private val client: OkHttpClient,
) {
    // Null until the SDK knows the device; an upload then goes without device.
    val deviceAttributes: DeviceAppAttributes?
        get() = SalesforceAnalyticsManager.getDeviceAppAttributes()

    /**
     * Posts the logs under feedbackId. The service answers {"status": "Success"} when it took
     * them; any other answer or failure is returned, not thrown.
     */
    suspend fun upload(feedbackId: UUID): UploadResult = withContext(Dispatchers.IO) {
        // Every failure, including the request itself, ends as an Error with its message, and
        // nothing is thrown to the caller.
        try {
            client.postJson(url, this@AppCenterLogUploader, feedbackId).use { response ->
                val body = response.body?.string().orEmpty()
                // A failing code is reported by number alone, and its body is not parsed.
                if (!response.isSuccessful) return@use UploadResult.Error("HTTP ${response.code}")
                // A SerializationException is an IllegalArgumentException
                val status = try {
                    Json.decodeFromString(AppCenterResponse.serializer(), body).status
                } catch (e: IllegalArgumentException) {
                    return@use UploadResult.ParseError(e.message ?: body)
                }
                if (status == "Success") {
                    // The link is the upload url with the feedback_id query parameter added.
                    UploadResult.Ok(url.toHttpUrl().newBuilder().addQueryParameter("feedback_id", feedbackId.toString()).build().toString())
                } else {
                    UploadResult.Error("The upload service answered $status")
                }
            }
        } catch (e: Exception) {
            UploadResult.Error(e.message)
        }
    }
}
