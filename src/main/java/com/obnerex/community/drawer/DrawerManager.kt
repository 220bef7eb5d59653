package com.obnerex.community.drawer

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import com.obnerex.community.R

/**
 * The notification drawer the app posts its push notifications to.
 */
class DrawerManager(private val context: Context) {

    /** Creates the app's notification channel; run at app start, before any notification shows. */
    fun install() {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT),
        )
    }

    companion object {
        /**
         * Notifications must be posted to this id. Creating the channel again keeps its importance
         * and only updates its name.
         */
        const val CHANNEL_ID = "community"
    }
}
