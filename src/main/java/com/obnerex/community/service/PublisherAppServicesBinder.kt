/*
 * Registers the publisher build's community and sandbox servers as sites when app services are
 * bound, then makes the main site active only if no site is active yet. bindAppServices casts the
 * facade's build type to the publisher variant and stores it. It then passes each server through
 * upsertServer, which skips a null server and maps the isLwr flag to a community type.
 */
package com.obnerex.community.service

import com.mobilecommunities.facade.extensions.BuildTypeX
import com.mobilecommunities.facade.extensions.buildTypeX
import com.obnerex.community.sites.CommunityType
import com.salesforce.obnerex.facade.api.ServerCompat

class PublisherAppServicesBinder(
    private val facadeService: FacadeService,
    private val siteService: SiteService,
) : AppServicesApi {

    private lateinit var buildTypeX: BuildTypeX.Publisher

    override fun bindAppServices() {
        // The cast throws if the facade's build type is not the publisher variant, and it must run
        // before the upserts read the servers.
        buildTypeX = facadeService.facade.buildTypeX as BuildTypeX.Publisher

        upsertServer(
            id = "com.obnerex.main",
            server = buildTypeX.communityServer,
            setActive = false,
        )

        upsertServer(
            id = "com.obnerex.sandbox",
            server = buildTypeX.sandboxServer,
            setActive = false,
        )

        // Runs after both upserts so "com.obnerex.main" exists when chosen; an already active
        // site is left as is.
        siteService.mutableSites.setActiveIfNoneActive("com.obnerex.main")
    }

    private fun upsertServer(id: String, server: ServerCompat?, setActive: Boolean) {
        // A null server adds no site; otherwise isLwr true gives CLWR and false gives AURA.
        server?.let {
            siteService.mutableSites.upsert(
                id = id,
                url = server.url,
                hasSlashS = server.hasSlashS,
                setActive = setActive,
                communityType = if (server.isLwr) CommunityType.CLWR else CommunityType.AURA
            )
        }
    }
}
