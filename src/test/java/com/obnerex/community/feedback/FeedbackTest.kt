package com.obnerex.community.feedback

import android.content.Intent
import com.obnerex.community.TestHost
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.feedbackui.model.Issue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeedbackTest {
    @get:Rule val host = TestHost()

    private fun report() = runBlocking {
        GlobalServices.feedbackManager.prepareFeedback("support@example.com", setOf(Issue.Loading), "The page is slow", true)
    }

    @Test
    fun `the logs are uploaded and the mail links them, a failed upload puts the logs in the mail`() {
        host.awaitStartup()
        GlobalServices.logger.i("A line for the report")
        val feedback = report()
        val upload = generateSequence { host.server.server.takeRequest(5, TimeUnit.SECONDS) }.first { it.path == "/logs" }
        val job = JSONObject(upload.body.readUtf8()).getJSONArray("jobs").getJSONObject(0)
        val error = job.getJSONObject("managed_error")
        val id = error.getString("feedback_id")
        assertEquals(id, error.getString("lpid"))
        assertEquals(GlobalServices.application.packageName, error.getString("app"))
        assertEquals(id, job.getJSONObject("error_attachment").getString("feedback_id"))
        assertTrue(job.getJSONObject("error_attachment").getString("data").contains("A line for the report"))

        val mail = GlobalServices.feedbackManager.mailIntent(feedback)
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:support@example.com", mail.dataString)
        val text = mail.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.contains("LogLink: http://localhost:48080/logs?feedback_id=$id"))
        assertTrue(text.contains("CommentText: The page is slow\nRelatedOptions: [Loading]\nContactForResearch: true"))
        assertNull(feedback.getLogs())

        host.server.failingPaths["/logs"] = 503
        val failed = report()
        val failedText = GlobalServices.feedbackManager.mailIntent(failed).getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(failedText, failedText.contains("LogLink: Error: HTTP 503"))
        assertTrue(failedText.contains("A line for the report"))
    }
}
