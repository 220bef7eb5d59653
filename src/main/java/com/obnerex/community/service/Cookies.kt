package com.obnerex.community.service

import android.os.Looper
import android.webkit.CookieManager
import com.obnerex.community.marker.GlobalMarker
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * One cookie for one URL, as written into the WebView's cookie store; the URL is the account's
 * community URL, which an account may lack.
 */
data class SetCookie(val url: String?, val key: String, val value: String)

enum class ClearCookiesMode { All, Session }

/**
 * Each clear mode maps to its own marker; a new mode needs a branch here.
 */
internal fun getMarkerType(mode: ClearCookiesMode): GlobalMarker = when (mode) {
    ClearCookiesMode.All -> GlobalMarker.ClearAllCookies
    ClearCookiesMode.Session -> GlobalMarker.ClearSessionCookies
}

/**
 * Sets a cookie and waits for the cookie store to report whether it was set. The store calls back
 * on a thread with a looper: the calling one when it has a looper (a caller blocking the main
 * thread keeps working), else the thread of [dispatcher].
 */
suspend fun CookieManager.awaitSetCookie(
    url: String?,
    value: String,
    dispatcher: CoroutineDispatcher = Dispatchers.Main,
): Boolean = withContext(if (Looper.myLooper() != null) EmptyCoroutineContext else dispatcher) {
    // The callback's value may be null; only true counts as set. A cancelled wait does not stop
    // the store's write, and the late callback is ignored.
    suspendCancellableCoroutine { continuation ->
        setCookie(url, value) { continuation.resume(it == true) }
    }
}
