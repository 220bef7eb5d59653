package com.obnerex.community.deeplink

import android.content.Intent
import com.obnerex.community.activity.CommunitiesWebviewActivity

/**
 * parse has no side effects. handle marks and opens the link, and does nothing when parse returns
 * null.
 */
interface DeepLinkManager {
    /** The deep link [intent] carries, or null when its data matches none of the app's patterns. */
    fun parse(intent: Intent?): DeepLink?

    /** Opens the deep link [intent] carries in the main screen. */
    suspend fun handle(activity: CommunitiesWebviewActivity, intent: Intent?)
}
