package com.obnerex.community.bridge

import android.webkit.JavascriptInterface
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.interfaces.JsInterface
import java.lang.ref.WeakReference

/**
 * Lets the page ask for a session refresh once it has been through an OAuth step. Both calls go
 * to the shared jobs of GlobalServices, so overlapping requests run once.
 */
class OauthBridgeInterface(
    private val activity: WeakReference<CommunitiesWebviewActivity>,
) : JsInterface {

    /**
     * The page reaches these methods under this global name, so renaming it breaks every script
     * that calls them.
     */
    override val jsName: String
        get() = "_NativeOAuthBridge"

    @JavascriptInterface
    fun refreshSession() {
        // get() yields null once the activity has been collected; the shared job is launched
        // anyway.
        GlobalServices.globalLaunch { GlobalServices.cookieSetAndBroadcast(activity.get()) }
    }

    @JavascriptInterface
    fun mobileAuthRedirect() {
        GlobalServices.globalLaunch { GlobalServices.mobileAuthRedirect(activity.get()) }
    }
}
