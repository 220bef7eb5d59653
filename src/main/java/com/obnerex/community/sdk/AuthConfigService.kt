package com.obnerex.community.sdk

import com.obnerex.community.service.PlayPubSiteService

/**
 * The service that holds the auth configuration of the active site.
 */
interface AuthConfigService {
    val authConfigUpdater: AuthConfigUpdater
}

object PlayPubAuthConfigService : AuthConfigService {
    /**
     * Built on first use over PlayPubSiteService, then kept for the process.
     */
    override val authConfigUpdater: AuthConfigUpdater by lazy { AuthConfigUpdaterImpl(PlayPubSiteService) }
}
