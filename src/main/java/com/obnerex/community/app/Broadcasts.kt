package com.obnerex.community.app

import android.content.Context
import android.content.Intent

/**
 * Sends the broadcast to this app only, so it reaches the receivers registered as not exported.
 */
fun Context.sendBroadcastWithPackage(action: String) {
    // setPackage also keeps other apps from receiving this action.
    sendBroadcast(Intent(action).setPackage(packageName))
}
