package com.obnerex.community.interfaces

/**
 * An object the page reaches through addJavascriptInterface, under [jsName].
 */
interface JsInterface {
    /**
     * The name under which the page's scripts reach this object.
     */
    val jsName: String
}
