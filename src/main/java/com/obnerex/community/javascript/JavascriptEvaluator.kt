package com.obnerex.community.javascript

import android.webkit.WebView
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONTokener

/**
 * Runs scripts in a page and reads the scripts packaged in the app's assets.
 */
interface JavascriptEvaluator {

    /**
     * The script runs inside a try/catch, so a thrown error comes back as its message rather than
     * the plain null the WebView gives for both a throw and a script without a value. Suspends
     * until the page has run it.
     */
    suspend fun evaluateJavaScript(webView: WebView, script: String): EvaluationResult =
        withContext(Dispatchers.Main) {
            // WebView may only be called on the main thread.
            suspendCancellableCoroutine { continuation ->
                runCatching {
                    // The line breaks keep a trailing // comment in the script from hiding the
                    // wrapper's code. The callback returns JSON, so JSONTokener unquotes the error
                    // text.
                    webView.evaluateJavascript("(function(){try{\n$script\n;return null}catch(e){return String(e)}})()") { value ->
                        continuation.resume(
                            if (value == null || value == "null") EvaluationResult.Success
                            else EvaluationResult.Error(JSONTokener(value).nextValue().toString())
                        )
                    }
                }.onFailure { continuation.resume(EvaluationResult.Error(it.message ?: it.toString())) }
            }
        }

    companion object {
        /**
         * [file] is a path inside the app's assets.
         */
        fun getJavascriptAsString(view: WebView, file: File): String =
            view.context.assets.open(file.path).bufferedReader().use { it.readText() }
    }
}
