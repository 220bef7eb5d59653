// Stand-in for the bridge library's WebView binding. Each bound plugin becomes a JavaScript
// interface "_nimbus_<pluginName>" whose invoke(method, argsJson, callbackId) runs the bound method
// on the main thread; answers go to the page as window.__nimbus.resolve(callbackId, result, error).
package com.salesforce.nimbus.bridge.webview

import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.salesforce.nimbus.BindablePlugin
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray

class WebViewBridge(private val webView: WebView) {

    fun bind(plugin: BindablePlugin) {
        webView.addJavascriptInterface(PluginInterface(plugin), "_nimbus_${plugin.pluginName}")
    }

    private inner class PluginInterface(private val plugin: BindablePlugin) {
        @JavascriptInterface
        fun invoke(method: String, argsJson: String, callbackId: String) {
            // JavaScript interfaces are called on a bridge thread; plugins expect the main thread.
            webView.post {
                val binding = plugin.boundMethods.firstOrNull { it.methodName == method }
                if (binding == null) {
                    answer(callbackId, JsonNull, JsonPrimitive("Unknown method: $method"))
                } else {
                    runCatching {
                        binding.call(Json.parseToJsonElement(argsJson).jsonArray) { result, error ->
                            answer(callbackId, result, error)
                        }
                    }.onFailure { answer(callbackId, JsonNull, JsonPrimitive("Bad arguments: ${it.message}")) }
                }
            }
        }
    }

    private fun answer(callbackId: String, result: JsonElement, error: JsonElement) {
        webView.post {
            webView.evaluateJavascript(
                "window.__nimbus && window.__nimbus.resolve(${JsonPrimitive(callbackId)}, $result, $error)",
                null,
            )
        }
    }
}

/** Binds plugins to this WebView: `webView.bridge { bind(plugin) }`. */
fun WebView.bridge(block: WebViewBridge.() -> Unit): WebViewBridge = WebViewBridge(this).apply(block)
