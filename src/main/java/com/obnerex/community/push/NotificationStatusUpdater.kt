package com.obnerex.community.push

import android.content.Context
import com.obnerex.community.app.sendBroadcastWithPackage

/**
 * Tells the open main screen that the user's notifications changed, so it refreshes the site's
 * notification bell.
 */
class NotificationStatusUpdater(private val context: Context) {
    fun notificationsChanged() {
        context.sendBroadcastWithPackage(ACTION_REFRESH_NOTIFICATION_BELL)
    }

    private companion object {
        /**
         * The main screen's receiver must use this same action, so the two change together.
         */
        const val ACTION_REFRESH_NOTIFICATION_BELL = "com.salesforce.REFRESH_NOTIFICATION_BELL"
    }
}
