/*
 * Converts in both directions between the protobuf message Facade.MobilePublisherAppMetadata and
 * FacadeCompat. asCompat copies scalars directly, maps enums with explicit when branches, and
 * hands every nested message or list element to that type's own asCompat extension, giving a
 * PublisherFacadeCompat. asProtoFromBuilder does the reverse onto a caller-supplied builder, and
 * asProto simply starts it from an empty builder. Enum values outside the known constants travel
 * as UNRECOGNIZED, which is written out as the raw number -1.
 */
package com.salesforce.obnerex.facade.api.protobuf.compat

import com.salesforce.mobile.publisher.facade.v2.Facade
import com.salesforce.obnerex.facade.api.AppTypeCompat
import com.salesforce.obnerex.facade.api.FacadeCompat
import com.salesforce.obnerex.facade.api.MobileOsCompat
import com.salesforce.obnerex.facade.api.UserPermissionCompat
import com.salesforce.obnerex.facade.api.protobuf.data.PublisherFacadeCompat

@Suppress("DUPLICATE_CLASS_NAMES")
internal fun Facade.MobilePublisherAppMetadata.asCompat(): PublisherFacadeCompat = PublisherFacadeCompat(
        version = this.version,
        versionCode = this.versionCode,
        appName = this.appName,
        appId = this.appId,
        appType = this.type.let { type ->
            when (type) {
                Facade.AppType.SAPP -> AppTypeCompat.SAPP
                Facade.AppType.EXPERIENCE -> AppTypeCompat.EXPERIENCE
                Facade.AppType.UNRECOGNIZED -> AppTypeCompat.UNRECOGNIZED
                // The null branch keeps the when exhaustive. A null result is turned into an
                // IllegalArgumentException by the elvis below, so appType is never null in the
                // result.
                null -> null
            }
        } ?: throw IllegalArgumentException("Required value was null."),
        mobileOs = this.mobileOS.let { os ->
            when (os) {
                Facade.MobileOS.IOS -> MobileOsCompat.IOS
                Facade.MobileOS.ANDROID -> MobileOsCompat.ANDROID
                Facade.MobileOS.UNRECOGNIZED -> MobileOsCompat.UNRECOGNIZED
                null -> null
            }
        } ?: throw IllegalArgumentException("Required value was null."),
        connectedApp = this.connectedApp.asCompat(),
        appCenter = this.appCenter.asCompat(),
        deepLinkPatterns = this.deepLinkPatternsList.toList(),
        marketingCloudPushes = this.marketingCloudPushesList.map { push -> push.asCompat() },
        servers = this.serversList.map { server -> server.asCompat() },
        userPermissions = this.userPermissionsList.map { perm -> perm.asCompat() },
        urlManagement = this.urlManagement.asCompat(),
        salesforcePush = this.salesforcePush.asCompat(),
        branding = this.branding.asCompat(),
        securitySDK = this.securitySdk.asCompat(),
        multiAppSsoServiceProviders = this.multiAppSsoServiceProvidersList.map { provider -> provider.asCompat() },
        multiAppSsoIdentityProvider = this.multiAppSsoIdentityProvider.asCompat(),
        snapshotDetection = this.snapshotDetection.asCompat(),
)

/**
 * Singular fields set here replace whatever the builder held, but the addAll calls append. A
 * builder that already has deep links, pushes, servers, permissions or SSO providers ends up with
 * those entries followed by this object's entries.
 */
@Suppress("DUPLICATE_CLASS_NAMES")
internal fun FacadeCompat.asProtoFromBuilder(
        builder: Facade.MobilePublisherAppMetadata.Builder
): Facade.MobilePublisherAppMetadata = builder
        .setVersion(this.version)
        .setVersionCode(this.versionCode)
        .setAppName(this.appName)
        .setAppId(this.appId)
        .setTypeValue(
            when (this.appType) {
                // Raw numbers go through setTypeValue rather than the enum setter, so that the -1
                // case below can be expressed.
                AppTypeCompat.SAPP -> Facade.AppType.SAPP_VALUE
                AppTypeCompat.EXPERIENCE -> Facade.AppType.EXPERIENCE_VALUE
                // UNRECOGNIZED has no number of its own (asking for it throws); -1 is declared
                // nowhere, so it reads back as UNRECOGNIZED.
                AppTypeCompat.UNRECOGNIZED -> -1
            }
        )
        .setMobileOSValue(
            when (this.mobileOs) {
                MobileOsCompat.IOS -> Facade.MobileOS.IOS_VALUE
                MobileOsCompat.ANDROID -> Facade.MobileOS.ANDROID_VALUE
                MobileOsCompat.UNRECOGNIZED -> -1
            }
        )
        .setConnectedApp(this.connectedApp.asProto())
        .setAppCenter(this.appCenter.asProto())
        .addAllDeepLinkPatterns(this.deepLinkPatterns)
        .addAllMarketingCloudPushes(this.marketingCloudPushes.map { it.asProto() })
        .addAllServers(this.servers.map { it.asProto() })
        .addAllUserPermissionsValue(this.userPermissions.map { if (it == UserPermissionCompat.UNRECOGNIZED) -1 else it.asProto().number })
        .setUrlManagement(this.urlManagement.asProto())
        .setSalesforcePush(this.salesforcePush.asProto())
        .setBranding(this.branding.asProto())
        .setSecuritySdk(this.securitySDK.asProto())
        .addAllMultiAppSsoServiceProviders(this.multiAppSsoServiceProviders.map { it.asProto() })
        .setSnapshotDetection(this.snapshotDetection.asProto())
        .apply {
            // Protobuf setters do not accept null, so the identity provider is set only when
            // present. Otherwise the builder keeps its prior value, which is unset for a fresh
            // builder.
            this@asProtoFromBuilder.multiAppSsoIdentityProvider?.asProto()?.let {
                this.setMultiAppSsoIdentityProvider(it)
            }
        }
        .build()

/**
 * Starting from a new builder means the appending addAll calls produce exactly this object's
 * lists.
 */
@Suppress("DUPLICATE_CLASS_NAMES")
internal fun FacadeCompat.asProto(): Facade.MobilePublisherAppMetadata = this.asProtoFromBuilder(
        Facade.MobilePublisherAppMetadata.newBuilder()
)
