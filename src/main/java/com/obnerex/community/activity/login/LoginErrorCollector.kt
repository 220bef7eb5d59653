package com.obnerex.community.activity.login

import android.app.AlertDialog
import com.obnerex.community.R
import com.obnerex.community.activity.CommunitiesLoginActivity
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.marker.GlobalMarker
import kotlinx.coroutines.flow.FlowCollector

/**
 * Reports login errors on the login activity: the error is logged and shown in a dialog, whose
 * OK closes the login activity. The NativeLoginError marker runs until OK is pressed.
 */
class LoginErrorCollector(private val activity: CommunitiesLoginActivity) : FlowCollector<LoginErrorState> {
    override suspend fun emit(value: LoginErrorState) {
        when (value) {
            LoginErrorState.CommunityLoadedInLoginActivity -> {
                GlobalServices.logger.e("The community start page loaded inside the login activity")
                // The dialog cannot be cancelled, so OK is its only way out and the only place
                // where this marker ends.
                GlobalServices.markerScope.start(GlobalMarker.NativeLoginError)
                AlertDialog.Builder(activity)
                    .setTitle(R.string.login_error_title)
                    .setMessage(R.string.login_error_community_loaded)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        GlobalServices.markerScope.end(GlobalMarker.NativeLoginError)
                        // Closing the activity leaves the login screen without finishing sign-in.
                        activity.finish()
                    }
                    .show()
            }
        }
    }
}
