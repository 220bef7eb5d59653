/*
 * Single-instance implementations of the service interfaces. The facade and the Android context
 * are lateinit, so startup must bind them before anything reads them. Site access is built lazily
 * from the database's site queries. The logger and feature flags are looked up in their global
 * holders on each read instead of being kept here. Four of these objects implement interfaces that
 * declare no members.
 */
package com.obnerex.community.service

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.lifecycle.LifecycleOwner
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.data.Logger
import com.obnerex.community.database.PlayPubDatabaseService
import com.obnerex.community.featureflags.FeatureFlags
import com.obnerex.community.featureflags.LibraryFeatureFlagsService
import com.obnerex.community.logging.LoggerService
import com.obnerex.community.sites.MutableSites
import com.obnerex.community.sites.MutableSitesImpl
import com.obnerex.community.sites.Sites
import com.obnerex.community.sites.SitesImpl
import com.obnerex.community.update.VersionUpdateService
import com.salesforce.obnerex.facade.api.FacadeCompat
import java.net.URI

object PlayPubFacadeService : FacadeService {
    /** Set by bindFacade at startup; reading it earlier throws. */
    override lateinit var facade: FacadeCompat
        private set

    override fun bindFacade(facade: FacadeCompat) {
        this.facade = facade
    }
}

object PlayPubAndroidService : AndroidService {
    /**
     * Reading this before bindAndroid throws, since it is lateinit.
     */
    override lateinit var context: Context
        private set

    override fun bindAndroid(application: Application, lifecycleOwner: LifecycleOwner) {
        context = application
    }
}

object PlayPubSiteService : SiteService {
    /**
     * Each is created on first read as its own instance over the same site queries, so
     * PlayPubDatabaseService.database is first touched at that point.
     */
    override val sites: Sites by lazy { SitesImpl(PlayPubDatabaseService.database.siteQueries) }
    override val mutableSites: MutableSites by lazy { MutableSitesImpl(PlayPubDatabaseService.database.siteQueries) }
    override val slashSRationaleUri: URI = URI("file:///android_asset/slash_s_rationale.html")
}

object PlayPubNativeNavService : NativeNavService

object PlayPubLoggerService : LoggerService {
    override val logger: Logger
        get() = GlobalServices.logger
}

object PlayPubVersionUpdateService : VersionUpdateService

object PlayPubEulaService : EulaService

object PlayPubActivityService : ActivityService {
    /**
     * setClassName takes the package from the starting activity, so only this app's activities can
     * be named.
     */
    override fun startActivity(className: String, activity: Activity) {
        activity.startActivity(Intent().setClassName(activity, className))
    }
}

object PlayPubMarkerService : MarkerService

object PlayPubFeatureService : FeatureService {
    override val features: FeatureFlags
        get() = LibraryFeatureFlagsService.featureFlags
}

object PlayPubNetworkConnectivityService : NetworkConnectivityService
