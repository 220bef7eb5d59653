package com.obnerex.community.bridge

import android.webkit.WebView
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.javascript.EvaluationResult
import com.obnerex.community.javascript.JavascriptEvaluator
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Hands out the promises of the native bridge and settles them in the page, through
 * window._NativeBridge.resolve/reject that bridge-interface.js defines.
 */
class BridgePromiseManager(
    private val scope: CoroutineScope,
    private val webView: WebView,
    private val jsEvaluator: JavascriptEvaluator,
) {
    /**
     * Ids start at 1 and stay unique for the life of this manager.
     */
    private val lastId = AtomicLong()

    /**
     * The page calls in on a bridge thread, so [block] runs on the main thread, where the actions
     * may start activities and change fragments. A throw rejects the promise.
     */
    fun <T> promise(block: suspend () -> T): Promise<T> {
        // The id is returned before block runs, so the page holds the promise while it waits.
        val id = lastId.incrementAndGet().toString()
        scope.launch(Dispatchers.Main) {
            val script = try {
                // The block's value is dropped; resolve sends only the id.
                block()
                "window._NativeBridge.resolve('$id')"
            } catch (e: CancellationException) {
                // This is rethrown, so cancelling the scope stops the coroutine instead of
                // rejecting the promise.
                throw e
            } catch (t: Throwable) {
                "window._NativeBridge.reject('$id', ${Json.encodeToString(BridgeError(t))})"
            }
            // If evaluation fails, the page's promise stays unsettled and the failure is only
            // logged.
            val result = jsEvaluator.evaluateJavaScript(webView, script)
            if (result is EvaluationResult.Error) {
                GlobalServices.logger.e("Could not settle bridge promise $id: ${result.message}")
            }
        }
        return Promise(id)
    }

    /**
     * This rejects asynchronously, like any other promise.
     */
    fun reject(error: Throwable): Promise<Nothing> = promise { throw error }
}
