/*
 * Holds one complete set of app settings as an immutable Kotlin data class that satisfies
 * FacadeCompat by overriding each interface property with a constructor parameter. Every value is
 * supplied when the object is built, and there are no setters, so a changed setting needs a new
 * instance, for example through copy. Nested groups of settings are typed by their Compat
 * interfaces, so any implementation of them can be passed in.
 */
package com.salesforce.obnerex.facade.api.protobuf.data

import com.salesforce.obnerex.facade.api.AppCenterCompat
import com.salesforce.obnerex.facade.api.AppTypeCompat
import com.salesforce.obnerex.facade.api.BrandingCompat
import com.salesforce.obnerex.facade.api.ConnectedAppCompat
import com.salesforce.obnerex.facade.api.FacadeCompat
import com.salesforce.obnerex.facade.api.MarketingCloudPushCompat
import com.salesforce.obnerex.facade.api.MobileOsCompat
import com.salesforce.obnerex.facade.api.MultiAppSsoIdentityProviderCompat
import com.salesforce.obnerex.facade.api.MultiAppSsoServiceProviderCompat
import com.salesforce.obnerex.facade.api.SalesforcePushCompat
import com.salesforce.obnerex.facade.api.SecuritySdkCompat
import com.salesforce.obnerex.facade.api.ServerCompat
import com.salesforce.obnerex.facade.api.SnapshotDetectionCompact
import com.salesforce.obnerex.facade.api.UrlManagementCompat
import com.salesforce.obnerex.facade.api.UserPermissionCompat

/**
 * Generated equals, hashCode and toString cover all nineteen properties. Lists are stored by
 * reference, so comparisons use their contents at the moment of comparing. Only
 * multiAppSsoIdentityProvider may be null. The version code is kept as a String, not a number.
 */
data class PublisherFacadeCompat(override val version: String,
                                 override val versionCode: String,
                                 override val appName: String,
                                 override val appId: String,
                                 override val appType: AppTypeCompat,
                                 override val mobileOs: MobileOsCompat,
                                 override val connectedApp: ConnectedAppCompat,
                                 override val appCenter: AppCenterCompat,
                                 override val deepLinkPatterns: List<String>,
                                 override val marketingCloudPushes: List<MarketingCloudPushCompat>,
                                 override val servers: List<ServerCompat>,
                                 override val userPermissions: List<UserPermissionCompat>,
                                 override val urlManagement: UrlManagementCompat,
                                 override val salesforcePush: SalesforcePushCompat,
                                 override val branding: BrandingCompat,
                                 override val securitySDK: SecuritySdkCompat,
                                 override val multiAppSsoServiceProviders: List<MultiAppSsoServiceProviderCompat>,
                                 override val multiAppSsoIdentityProvider: MultiAppSsoIdentityProviderCompat?,
                                 override val snapshotDetection: SnapshotDetectionCompact) : FacadeCompat
