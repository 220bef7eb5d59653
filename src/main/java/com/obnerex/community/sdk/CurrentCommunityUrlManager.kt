/*
 * Exposes the active site's URL in two ways: a one-shot suspend read and a state flow shared
 * eagerly in AppScope. The flow's starting value comes from the facade's first configured server,
 * so readers see a URL before the sites flow emits; it is null when no server is configured.
 */
package com.obnerex.community.sdk

import com.obnerex.community.app.GlobalServices
import com.obnerex.community.scopes.AppScope
import com.obnerex.community.service.AppServices
import java.net.URI
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

object CurrentCommunityUrlManager {

    /**
     * Reads the URL of the active site directly from the sites flow instead of the cached
     * StateFlow below.
     */
    suspend fun getCurrentCommunityURL() = AppServices.sites.active
        .filterNotNull()
        .map { URI(it.url) }
        .first()

    internal val currentCommunityUrl: StateFlow<URI?> =
        AppServices.sites.active.filterNotNull()
            .map { URI(it.url) }
            .stateIn(AppScope, SharingStarted.Eagerly, getInitialValue())

    private fun getInitialValue(): URI? =
        if (GlobalServices.facade.servers.isNotEmpty()) URI(GlobalServices.facade.servers.first().url) else null

}
