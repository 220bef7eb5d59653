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

fun getBuildTypeX(facade: FacadeCompat): BuildTypeX =
    if (facade.servers.isEmpty()) {
        BuildTypeX.Playground
    } else {
        BuildTypeX.Publisher(
            communityServer = facade.servers.firstOrNull { !it.isSandbox },
            sandboxServer = facade.servers.firstOrNull { it.isSandbox },
        )
    }
