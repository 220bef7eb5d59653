/*
 * Drives the feedback screen under Robolectric. After startup a log line is written, the Loading
 * issue and the contact box are ticked, a comment is typed and Send is pressed. The test reads the
 * log upload from the host's server and checks that the mail intent links to it through the same
 * feedback id. It then makes the upload path fail, so the second send must carry the log lines in
 * the mail text instead.
 */
package com.obnerex.community.feedback

import android.content.Intent
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import com.obnerex.community.R
import com.obnerex.community.TestHost
import com.obnerex.community.TestHost.Companion.views
import com.obnerex.community.activity.FeedbackActivity
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.feedbackui.model.Issue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FeedbackTest {
    @get:Rule val host = TestHost()

    @Test
    fun `the user ticks, types and sends, the logs are uploaded and the mail links them, a failed upload puts the logs in the mail`() {
        host.awaitStartup()
        // The line is logged before the screen is built, so it must appear in the uploaded
        // attachment and, after the failed upload, in the mail body.
        GlobalServices.logger.i("A line for the report")
        val screen = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        // The issue boxes carry no ids here, so one is picked by its label, which must equal the
        // enum name.
        views(screen.window.decorView).filterIsInstance<CheckBox>().first { it.text.toString() == Issue.Loading.name }.performClick()
        screen.findViewById<EditText>(R.id.comment)!!.setText("The page is slow")
        screen.findViewById<CheckBox>(R.id.contact)!!.performClick()
        // send clicks Send and idles until an activity start is queued; nextStartedActivity then
        // pops it, so the second call returns only the new mail.
        fun send(): Intent {
            screen.findViewById<Button>(R.id.send)!!.performClick()
            assertTrue(host.idleUntil { shadowOf(screen).peekNextStartedActivity() != null })
            return shadowOf(screen).nextStartedActivity
        }
        val mail = send()
        // Takes requests one by one, waiting up to five seconds each, and skips others until the
        // /logs upload; a timeout returns null, which ends the sequence and makes first throw.
        val upload = generateSequence { host.server.server.takeRequest(5, TimeUnit.SECONDS) }.first { it.path == "/logs" }
        val job = JSONObject(upload.body.readUtf8()).getJSONArray("jobs").getJSONObject(0)
        val error = job.getJSONObject("managed_error")
        // The feedback id ties together the error record, its lpid, its attachment and the mail's
        // log link.
        val id = error.getString("feedback_id")
        assertEquals(id, error.getString("lpid"))
        assertEquals(GlobalServices.application.packageName, error.getString("app"))
        assertEquals(id, job.getJSONObject("error_attachment").getString("feedback_id"))
        assertTrue(job.getJSONObject("error_attachment").getString("data").contains("A line for the report"))

        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:${screen.getString(R.string.feedback_address)}", mail.dataString)
        val text = mail.getStringExtra(Intent.EXTRA_TEXT)!!
        // The whole text is the assertion message, so a failure shows the mail.
        assertTrue(text, text.contains("LogLink: http://localhost:48080/logs?feedback_id=$id"))
        assertTrue(text.contains("CommentText: The page is slow\nRelatedOptions: [Loading]\nContactForResearch: true"))
        // With a successful upload the mail holds only the link, not the log lines.
        assertFalse(text.contains("A line for the report"))

        // From here on the server answers /logs with 503, so the link line carries the error and
        // the logs go into the mail.
        host.server.failingPaths["/logs"] = 503
        val failedText = send().getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(failedText, failedText.contains("LogLink: Error: HTTP 503"))
        assertTrue(failedText.contains("A line for the report"))
    }
}
