package com.obnerex.community.sso

import android.app.Application
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.salesforce.androidsdk.auth.idp.IDPManager
import com.salesforce.obnerex.facade.api.MultiAppSsoServiceProviderCompat

/**
 * The app-wide holder for signing in the app configuration's service provider apps, with the
 * SDK's identity provider manager (null while there are none); no part of the app asks it for
 * anything.
 */
@Suppress("UNUSED_PARAMETER")
class CommunityIdpManager(
    serviceProviders: List<MultiAppSsoServiceProviderCompat>,
    application: Application,
    markerScope: MarkerScope<GlobalMarker>,
    idpManager: IDPManager?,
)
