/*
 * Read-only, Serializable view of a mobile app's metadata: identity, OS, connected app, push,
 * servers, permissions, branding, security and SSO settings. FacadeCompatImpl fills it from
 * protobuf and writes it back. Only multiAppSsoIdentityProvider may be null.
 */
package com.salesforce.obnerex.facade.api

import java.io.Serializable

interface FacadeCompat: Serializable {
    val version: String
    val versionCode: String
    val appName: String
    val appId: String
    val appType: AppTypeCompat
    val mobileOs: MobileOsCompat
    val connectedApp: ConnectedAppCompat
    val appCenter: AppCenterCompat
    val deepLinkPatterns: List<String>
    val marketingCloudPushes: List<MarketingCloudPushCompat>
    val servers: List<ServerCompat>
    val userPermissions: List<UserPermissionCompat>
    val urlManagement: UrlManagementCompat
    val salesforcePush: SalesforcePushCompat
    val branding: BrandingCompat
    val securitySDK: SecuritySdkCompat
    val multiAppSsoServiceProviders: List<MultiAppSsoServiceProviderCompat>
    val multiAppSsoIdentityProvider: MultiAppSsoIdentityProviderCompat?
    val snapshotDetection: SnapshotDetectionCompact
}
