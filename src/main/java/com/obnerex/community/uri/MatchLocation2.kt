package com.obnerex.community.uri

import com.obnerex.community.app.GlobalServices
import com.salesforce.androidsdk.util.AuthConfigUtil
import java.net.URI

/**
 * Tells where a URL the WebView is about to load should be shown.
 */
interface MatchLocation2 {
    fun match(url: URI, authConfig: AuthConfigUtil.MyDomainAuthConfig?): Location2

    /** Matches through the app's manager, which is created on first use. */
    companion object : MatchLocation2 {
        override fun match(url: URI, authConfig: AuthConfigUtil.MyDomainAuthConfig?): Location2 =
            GlobalServices.matchLocationManager.match(url, authConfig)
    }
}
