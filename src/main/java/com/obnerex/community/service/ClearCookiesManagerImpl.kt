/*
 * Clears Android WebView cookies on the main thread: all cookies, only session cookies, or a given
 * list, which it expires by rewriting each one. For all and session clearing, it starts a marker,
 * waits up to timeoutMs for the CookieManager callback through a deferred, and then ends the
 * marker. The marker ends normally on a true result, and with an error on a false result, a
 * timeout or any thrown exception.
 */
package com.obnerex.community.service

import android.webkit.CookieManager
import com.obnerex.community.data.Logger
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class ClearCookiesManagerImpl(
    private val logger: Logger,
    private val markerScope: MarkerScope<GlobalMarker>,
    private val timeoutMs: Long = 2_000L
) : ClearCookiesManager {

    override suspend fun clearAllCookies() = clearCookies(ClearCookiesMode.All)
    override suspend fun clearSessionCookies() = clearCookies(ClearCookiesMode.Session)
    override suspend fun clearCookies(cookieList: List<SetCookie>) {
        withContext(Dispatchers.Main) {
            CookieManager.getInstance().apply {
                cookieList.forEach {
                    // Each cookie is rewritten with an empty quoted value and Max-Age=0, which
                    // makes the cookie store expire it immediately.
                    setCookie(
                        it.url,
                        "${it.key}=''; " + "Max-Age=0"
                    )
                }
            }
        }
    }

    private suspend fun clearCookies(mode: ClearCookiesMode) {
        logger.i("Attempting to clear cookies: $mode")
        markerScope.start(getMarkerType(mode))
        try {
            // Turns the callback-style removal into a value that can be awaited, completed with
            // the boolean that the callback receives.
            val complete = CompletableDeferred<Boolean>()
            withContext(Dispatchers.Main) {
                when (mode) {
                    ClearCookiesMode.All -> CookieManager.getInstance().removeAllCookies {
                        complete.complete(it)
                    }
                    ClearCookiesMode.Session -> CookieManager.getInstance().removeSessionCookies {
                        complete.complete(it)
                    }
                }
            }
            // The CookieManager callback may never fire, so the wait is bounded.
            withTimeout(timeoutMs) {
                if (complete.await()) {
                    logger.i("Cookies cleared: $mode")
                    markerScope.end(getMarkerType(mode))
                } else {
                    logger.i("Cookies not cleared: $mode")
                    markerScope.endError(getMarkerType(mode))
                }
            }
        } catch (t: Throwable) {
            logger.i("Error clearing cookies: $mode")
            markerScope.endError(getMarkerType(mode))
        }

    }
}
