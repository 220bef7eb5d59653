package com.obnerex.community.activity.model

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData

import com.obnerex.community.app.GlobalServices
import com.obnerex.community.livedata.Event

/**
 * Exposes the download manager's flows to the UI as lifecycle-aware LiveData, wrapped in Event so
 * each signal is handled once.
 */
class DownloadViewModel : ViewModel() {

    val shouldPromptForLogin: LiveData<Event<Boolean>> =
        GlobalServices.nativeDownloadManager.shouldPromptForLogin.asLiveData()

    val hasDownloadStarted: LiveData<Event<Boolean>> =
        GlobalServices.nativeDownloadManager.hasDownloadStarted.asLiveData()
}
