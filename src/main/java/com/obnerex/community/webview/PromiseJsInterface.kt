/*
 * Declares a JsInterface whose only member is the name, _NativePromise, under which a WebView
 * exposes the object to page scripts.
 */
package com.obnerex.community.webview

import android.webkit.WebView
import com.obnerex.community.interfaces.JsInterface
import com.obnerex.community.javascript.JavascriptEvaluator
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope

/**
 * The page's promise bridge, added to the WebView under [jsName].
 */
@Suppress("UNUSED_PARAMETER")
class PromiseJsInterface(
    jsEvaluator: JavascriptEvaluator,
    webView: WeakReference<WebView>,
    appScope: CoroutineScope,
) : JsInterface {

    override val jsName: String
        get() = "_NativePromise"
}
