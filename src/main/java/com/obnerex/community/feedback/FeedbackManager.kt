package com.obnerex.community.feedback

import android.app.Application
import android.content.Intent
import android.net.Uri
import com.obnerex.community.feedbackui.model.Issue
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marker.setAppCenterDiagnosticId
import com.obnerex.community.service.UserManager
import java.util.UUID

// The name an issue has in the report's RelatedOptions
internal fun getFbString(issue: Issue): String = issue.name

/**
 * Builds a feedback report: the device's logs go to the log upload service, and a mail prefilled
 * with the report points to them.
 */
class FeedbackManager(
    private val application: Application,
    private val uploader: AppCenterLogUploader,
    private val userManager: UserManager,
    markerScope: MarkerScope<GlobalMarker>,
) : MarkerScope<GlobalMarker> by markerScope {

    /**
     * When the upload fails, the newest logs travel with the report instead.
     */
    suspend fun prepareFeedback(
        to: String,
        issues: Set<Issue>,
        freeFormFeedback: String,
        hasOptedInToContact: Boolean,
    ): PrePopulatedFeedback {
        // A fresh id per report ties the uploaded logs and the marker to this report.
        val feedbackId = UUID.randomUUID()
        val result = uploader.upload(feedbackId)
        // The logs travel either uploaded or in the mail, never both. logs is null after a
        // successful upload.
        val logs = if (result is UploadResult.Ok) {
            mark(GlobalMarker.FeedbackRegisteredAppCenter) { setAppCenterDiagnosticId(feedbackId) }
            null
        } else {
            // Every other outcome, ParseError included, falls back to at most the newest 100,000
            // characters of the logs.
            uploader.localLogConsumer.consumeUnified(MAIL_LOG_LIMIT)
        }
        return PrePopulatedFeedback(
            application, to, userManager.user, issues, freeFormFeedback, hasOptedInToContact, result, logs
        )
    }

    // The mail app's compose screen, filled with the report
    fun mailIntent(feedback: PrePopulatedFeedback): Intent {
        // Marked when the intent is built, before any mail app has opened it.
        mark(GlobalMarker.FeedbackOpenedExternalApp)
        // The logs, when there are any, follow the body after a newline.
        val text = feedback.getLogs()?.let { "${feedback.body()}\n$it" } ?: feedback.body()
        return Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:${feedback.getTo()}"))
            .putExtra(Intent.EXTRA_EMAIL, arrayOf(feedback.getTo()))
            .putExtra(Intent.EXTRA_SUBJECT, feedback.getSubject())
            .putExtra(Intent.EXTRA_TEXT, text)
    }

    private companion object {
        // Keeps the mail's text well below the size an intent can carry
        const val MAIL_LOG_LIMIT = 100_000
    }
}
