package com.obnerex.community.service

import com.obnerex.community.database.DatabaseService
import com.obnerex.community.database.PlayPubDatabaseService
import com.obnerex.community.featureflags.FeatureFlagsService
import com.obnerex.community.featureflags.LibraryFeatureFlagsService
import com.obnerex.community.logging.LoggerService
import com.obnerex.community.sdk.AuthConfigService
import com.obnerex.community.sdk.PlayPubAuthConfigService
import com.obnerex.community.update.VersionUpdateService

/**
 * Combines all service interfaces together.
 */
object PlayPubServices : FacadeService by PlayPubFacadeService,
    AndroidService by PlayPubAndroidService,
    SiteService by PlayPubSiteService,
    NativeNavService by PlayPubNativeNavService,
    LoggerService by PlayPubLoggerService,
    VersionUpdateService by PlayPubVersionUpdateService,
    DatabaseService by PlayPubDatabaseService,
    AuthConfigService by PlayPubAuthConfigService,
    EulaService by PlayPubEulaService,
    MarkerService by PlayPubMarkerService,
    FeatureService by PlayPubFeatureService,
    NetworkConnectivityService by PlayPubNetworkConnectivityService,
    FeatureFlagsService by LibraryFeatureFlagsService
