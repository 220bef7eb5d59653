/*
 * Keeps the Mobile SDK login server list pointed at the app's active site. bind collects non-null
 * active sites in the given scope and, for each one, resets the server list and adds a single
 * custom entry built from the site's login URI. The collection lasts until the scope is cancelled,
 * and each bind call starts another collector.
 */
package com.obnerex.community.sdk

import android.content.Context
import com.mobilecommunities.facade.extensions.toLogin
import com.obnerex.community.data.Logger
import com.obnerex.community.scopes.AppScope
import com.obnerex.community.service.AppServices
import com.salesforce.androidsdk.config.LoginServerManager
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class CommunityLoginServerManager(context: Context) :
    LoginServerManager(context) {

    fun bind(lazyLogger: Lazy<Logger>, scope: CoroutineScope = AppScope) {
        AppServices.sites.active
            .filterNotNull()
            .onEach { site ->
                lazyLogger.value.i("Updating the MSDK's login URL with the active site: ${site.url}")
                selectCustom(URI(site.url).toLogin(site.hasSlashS))
            }
            .launchIn(scope)
    }

    internal fun selectCustom(url: URI) {
        reset()
        addCustomLoginServer("Custom", url.toString())
    }
}
