package com.obnerex.community.webview

import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.obnerex.community.interfaces.JsInterface
import com.obnerex.community.javascript.EvaluationResult
import com.obnerex.community.javascript.JavascriptEvaluator
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Lets native code wait on a promise of the page: [evaluate] runs an expression in the page and
 * the page reports how its value settled through resolve or reject.
 */
class PromiseJsInterface(
    private val jsEvaluator: JavascriptEvaluator,
    private val webView: WeakReference<WebView>,
    private val appScope: CoroutineScope,
) : JsInterface {

    override val jsName: String
        get() = "_NativePromise"

    private val pending = ConcurrentHashMap<String, CompletableDeferred<String?>>()
    private val lastId = AtomicLong()

    /**
     * The settled value as JSON; a rejection or a script that cannot run throws.
     */
    suspend fun evaluate(expression: String): String? {
        val view = webView.get() ?: throw IllegalStateException("The WebView is gone")
        val id = lastId.incrementAndGet().toString()
        val settled = CompletableDeferred<String?>().also { pending[id] = it }
        appScope.launch {
            val result = jsEvaluator.evaluateJavaScript(
                view,
                "Promise.resolve().then(function(){return ($expression)}).then(" +
                    "function(v){window.$jsName.resolve('$id', JSON.stringify(v))}," +
                    "function(e){window.$jsName.reject('$id', String(e))})"
            )
            if (result is EvaluationResult.Error) reject(id, result.message)
        }
        return try {
            settled.await()
        } finally {
            pending.remove(id)
        }
    }

    @JavascriptInterface
    fun resolve(id: String, json: String?) {
        pending[id]?.complete(json)
    }

    @JavascriptInterface
    fun reject(id: String, error: String?) {
        pending[id]?.completeExceptionally(IllegalStateException(error ?: "Rejected"))
    }
}
