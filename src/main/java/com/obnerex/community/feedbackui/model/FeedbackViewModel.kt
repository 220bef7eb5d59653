package com.obnerex.community.feedbackui.model

import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.livedata.Event
import kotlinx.coroutines.launch

/**
 * The feedback screen's state: the issues ticked, and the mail that sending prepares, handled once.
 */
class FeedbackViewModel : ViewModel() {

    val issues = mutableSetOf<Issue>()

    private val _mail = MutableLiveData<Event<Intent>>()
    val mail: LiveData<Event<Intent>> = _mail

    // Uploads the logs, then gives the mail app's intent with the report
    fun send(to: String, comment: String, hasOptedInToContact: Boolean) {
        // Runs in viewModelScope, so clearing the view model cancels an upload that is still
        // running.
        viewModelScope.launch {
            val manager = GlobalServices.feedbackManager
            // issues is copied before the upload starts, so ticks made while it runs do not change
            // this report.
            _mail.value = Event(manager.mailIntent(manager.prepareFeedback(to, issues.toSet(), comment, hasOptedInToContact)))
        }
    }
}
