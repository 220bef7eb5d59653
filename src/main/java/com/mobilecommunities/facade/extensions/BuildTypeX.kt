package com.mobilecommunities.facade.extensions

import com.salesforce.obnerex.facade.api.FacadeCompat
import com.salesforce.obnerex.facade.api.ServerCompat

/**
 * What kind of app the configuration describes: a publisher app has its own community servers, a
 * playground app has none and lets the user pick a community.
 */
sealed class BuildTypeX {
    object Playground : BuildTypeX()

    data class Publisher(
        val communityServer: ServerCompat?,
        val sandboxServer: ServerCompat?,
    ) : BuildTypeX()
}

/**
 * Any configured server makes a publisher app. Either server may be null, for example when every
 * server is a sandbox.
 */
val FacadeCompat.buildTypeX: BuildTypeX
    get() = if (servers.isEmpty()) {
        BuildTypeX.Playground
    } else {
        // The first server of each kind wins, and later ones of that kind are ignored.
        BuildTypeX.Publisher(
            communityServer = servers.firstOrNull { !it.isSandbox },
            sandboxServer = servers.firstOrNull { it.isSandbox },
        )
    }
