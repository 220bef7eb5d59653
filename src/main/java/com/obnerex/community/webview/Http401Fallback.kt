package com.obnerex.community.webview

import android.content.Context
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.marker.GlobalMarker

/**
 * What a page answered with 401 falls back to.
 */
fun interface Http401Fallback {
    fun fallback(context: Context?)
}

/**
 * The WebView's session is no longer valid: the cookies are set again from the account's session
 * and every tab reloads.
 */
internal fun handle401Error() = Http401Fallback { context ->
    GlobalServices.globalLaunch {
        GlobalServices.markerScope.start(GlobalMarker.SessionRefreshFrom401Error) {}
        GlobalServices.cookieSetAndBroadcast(context)
        GlobalServices.markerScope.end(GlobalMarker.SessionRefreshFrom401Error)
    }
}
