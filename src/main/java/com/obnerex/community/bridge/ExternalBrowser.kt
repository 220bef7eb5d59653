package com.obnerex.community.bridge

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import java.net.URI

/**
 * Opens [uri] in the device's browser. With [preserveCookies] the WebView's cookies are written to
 * storage first, so the session survives while the app sits in the background.
 */
internal fun startExternalBrowser(context: Context, uri: URI, preserveCookies: Boolean) {
    if (preserveCookies) {
        // flush writes the cookies held in memory to storage.
        CookieManager.getInstance().flush()
    }
    // NEW_TASK lets a context that is not an activity start the browser.
    context.startActivity(
        Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
}
