/*
 * Sends one feedback log upload as a single JSON job. It gathers device details, an error record
 * stamped with the current time, and up to 7,000,000 units of unified local logs. These are
 * wrapped in a one-element "jobs" array and posted with a blocking OkHttp call. Any exception is
 * logged and then rethrown, so the caller still gets the failure, and the caller must close the
 * returned Response.
 */
package com.obnerex.community.feedback

import android.os.Process
import android.os.SystemClock
import androidx.core.os.ConfigurationCompat
import com.obnerex.community.app.GlobalServices
import com.salesforce.androidsdk.analytics.model.DeviceAppAttributes
import java.util.UUID
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.putJsonArray
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

internal suspend fun OkHttpClient.postJson(
    url: String,
    uploader: AppCenterLogUploader,
    feedbackId: UUID
): Response {
    try {
        val uploadRequest = let {
            // Device is null when there are no attributes or no locale is found. The return@let
            // null leaves only this inner let, so the upload still goes ahead without a device.
            val device = uploader.deviceAttributes?.let { deviceAttrs ->
                UploadRequest.Device(
                    sdk_name = "13.010",
                    sdk_version = "130010000",
                    os_name = deviceAttrs.osName,
                    os_version = deviceAttrs.osVersion,
                    model = deviceAttrs.deviceModel,
                    locale = ConfigurationCompat.getLocales(uploader.application.resources.configuration).get(0) ?: return@let null
                )
            }

            // Shared by the error and its attachment
            val errorTime = System.currentTimeMillis()
            // The launch time is now minus process uptime. For example, errorTime 10,000,000,
            // elapsed 50,000 and process start 20,000 give 9,970,000.
            val err = UploadRequest.ManagedError(
                error_time = errorTime,
                app_launch_time = errorTime - (SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime()),
                feedback_id = feedbackId,
                app = uploader.application.packageName,
                device = device,
                lpid = feedbackId,
                exception = UploadRequest.ManagedError.ErrorException(
                    type = "UploadLogByFeedback"
                )
            )

            // Limit is 1000 × 7_000 = 7_000_000.
            val logs = uploader.localLogConsumer.consumeUnified(
                1000 * 7_000
            )

            val errorAttachment =
                UploadRequest.ErrorAttachment(errorTime, feedbackId, logs, device)
            UploadRequest(managed_error = err, error_attachment = errorAttachment)
        }


        val jobsRequest = buildJsonObject {
            putJsonArray("jobs") {
                add(uploadJobJson(uploadRequest))
            }
        }

        val request = Request.Builder()
            .url(url)
            .post(
                jobsRequest.toString().toRequestBody("application/json".toMediaType())
            )
            .build()
        // execute blocks the calling thread even inside this suspend function. A non-2xx status
        // comes back as a Response and is not thrown.
        return this.newCall(request).execute()
    } catch (e: Throwable) {
        GlobalServices.logger.i("Failed to postJson", e)
        throw e
    }
}
