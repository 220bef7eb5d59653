package com.obnerex.community.bridge

import android.webkit.JavascriptInterface

/**
 * What the page gets back from invokeNative: the id under which the native side settles the
 * page's promise through [BridgePromiseManager].
 */
class Promise<T> internal constructor(private val promiseId: String) {
    /**
     * Annotated so the page can read the id off the object it gets back.
     */
    @JavascriptInterface
    fun id(): String = promiseId
}
