package com.obnerex.community.activity.model

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData

import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.livedata.Event
import com.obnerex.community.marker.GlobalMarker

/**
 * Exposes the download manager's flows to the UI as lifecycle-aware LiveData, wrapped in Event so
 * each signal is handled once.
 */
class DownloadViewModel : ViewModel() {

    val shouldPromptForLogin: LiveData<Event<Boolean>> =
        GlobalServices.nativeDownloadManager.shouldPromptForLogin.asLiveData()

    val hasDownloadStarted: LiveData<Event<Boolean>> =
        GlobalServices.nativeDownloadManager.hasDownloadStarted.asLiveData()

    /**
     * While the screen is resumed, a guest's download request takes them to sign in.
     */
    suspend fun onResumed(activity: CommunitiesWebviewActivity) {
        GlobalServices.nativeDownloadManager.shouldPromptForLogin.collect { prompt ->
            if (prompt !== lastLoginPrompt && prompt.peekContent()) {
                lastLoginPrompt = prompt
                GlobalServices.markerScope.mark(GlobalMarker.NativeDownloadsStartedLogin)
                GlobalServices.userManager.login(activity)
            }
        }
    }

    private companion object {
        // The manager replays its last prompt to every new screen, which must take the user to
        // sign in only once.
        var lastLoginPrompt: Event<Boolean>? = null
    }
}
