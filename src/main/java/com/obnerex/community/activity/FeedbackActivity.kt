/*
 * Builds one checkbox per Issue entry and keeps the ticked issues in the view model. Send passes
 * the address, the comment and the contact choice to the view model. The mail intent it produces
 * comes back through LiveData and is started once.
 */
package com.obnerex.community.activity

import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelLazy
import com.obnerex.community.R
import com.obnerex.community.feedbackui.model.FeedbackViewModel
import com.obnerex.community.feedbackui.model.Issue

/**
 * The feedback screen: the user ticks the issues, writes a comment, opts in to be contacted and
 * sends; the logs are uploaded and the mail app opens with the report.
 */
class FeedbackActivity : ComponentActivity() {

    /**
     * The view model is created on first access, which is the checkbox loop in onCreate.
     */
    private val viewModel: FeedbackViewModel by ViewModelLazy(
        FeedbackViewModel::class,
        FeedbackActivityStoreProducer(this)::invoke,
        FeedbackActivityDefaultFactoryProducer(this)::invoke,
        FeedbackActivityExtrasProducer(null, this)::invoke,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.feedback_screen)
        val issues = findViewById<LinearLayout>(R.id.issues)!!
        Issue.entries.forEach { issue ->
            issues.addView(CheckBox(this).apply {
                text = issue.name
                // Each box starts from the view model's set, so the ticks come back if the
                // activity is rebuilt while the view model lives on.
                isChecked = issue in viewModel.issues
                setOnCheckedChangeListener { _, checked ->
                    if (checked) viewModel.issues += issue else viewModel.issues -= issue
                }
            })
        }
        findViewById<Button>(R.id.send)!!.setOnClickListener {
            viewModel.send(
                getString(R.string.feedback_address),
                findViewById<EditText>(R.id.comment)!!.text.toString(),
                findViewById<CheckBox>(R.id.contact)!!.isChecked,
            )
        }
        // The event hands out its intent only once. A new observer after a configuration change
        // does not open the mail app again.
        viewModel.mail.observe(this) { event -> event.getContentIfNotHandled()?.let { startActivity(it) } }
    }
}
