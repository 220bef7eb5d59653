package com.obnerex.community.webview

import android.webkit.WebView
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Remembers a server error on a page while it loads, so that the finished page can be covered by
 * the internal-server-error alert.
 */
class InternalServerErrorManager(
    private val scope: CoroutineScope,
    markerScope: MarkerScope<GlobalMarker>,
) : MarkerScope<GlobalMarker> by markerScope {

    /** The code of the last server error, null when the response had none. */
    @Volatile
    var statusCode: Int? = null
        private set

    @Volatile
    private var hasError = false

    /**
     * Images, scripts and calls fail on their own as well: only an HTML response counts, with a
     * 5xx code or none at all.
     */
    fun onHttpError(mimeType: String?, statusCode: Int?) {
        if (mimeType?.startsWith("text/html") == true && (statusCode == null || statusCode >= 500)) {
            this.statusCode = statusCode
            hasError = true
        }
    }

    /**
     * True once for each page that had a server error; the error is then cleared.
     */
    fun onDomReady(view: WebView?): Boolean {
        if (view == null || !hasError) return false
        hasError = false
        scope.launch { mark(GlobalMarker.InternalServerErrorDisplayed) }
        return true
    }
}
