package com.obnerex.community.activity

import android.app.Activity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.model.User

/**
 * Recreates the main screen when it comes back from the background after the user signed in or
 * out meanwhile, so its page and tabs are built again for the new session.
 */
class RecreateAfterBackgroundObserver : LifecycleEventObserver {

    private var userAtStop: User? = null

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_STOP -> userAtStop = GlobalServices.userManager.user
            Lifecycle.Event.ON_START -> {
                // A start with no stop before it, such as the first start, does nothing.
                val before = userAtStop ?: return
                userAtStop = null
                val activity = source as? Activity ?: return
                // Only the kind of user is compared. A change between two users of the same kind
                // does not recreate the screen.
                if (before::class != GlobalServices.userManager.user::class && !activity.isFinishing) {
                    // A finishing activity is left alone, so it is not brought back.
                    activity.recreate()
                }
            }
            else -> Unit
        }
    }
}
