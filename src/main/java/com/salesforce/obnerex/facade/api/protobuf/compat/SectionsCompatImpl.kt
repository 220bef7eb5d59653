/*
 * Converts each protobuf section of the app configuration's facade to its plain compat interface
 * and back, with one asCompat and asProto extension pair per section. asCompat copies the
 * message's fields into the matching Publisher…Compat data class. asProto builds a new message
 * with the generated builder. Because the data classes compare by value, asCompat applied to the
 * result of asProto gives an equal object for every section. The one exception is an identity
 * provider without a scheme, which comes back as null.
 */
package com.salesforce.obnerex.facade.api.protobuf.compat

import com.salesforce.mobile.publisher.facade.v2.Facade
import com.salesforce.obnerex.facade.api.AppCenterCompat
import com.salesforce.obnerex.facade.api.BrandingCompat
import com.salesforce.obnerex.facade.api.ConnectedAppCompat
import com.salesforce.obnerex.facade.api.MarketingCloudPushCompat
import com.salesforce.obnerex.facade.api.MultiAppSsoIdentityProviderCompat
import com.salesforce.obnerex.facade.api.MultiAppSsoServiceProviderCompat
import com.salesforce.obnerex.facade.api.SalesforcePushCompat
import com.salesforce.obnerex.facade.api.SecuritySdkCompat
import com.salesforce.obnerex.facade.api.ServerCompat
import com.salesforce.obnerex.facade.api.UrlManagementCompat
import com.salesforce.obnerex.facade.api.UserPermissionCompat
import com.salesforce.obnerex.facade.api.protobuf.data.PublisherAppCenterCompat
import com.salesforce.obnerex.facade.api.protobuf.data.PublisherBrandingCompat
import com.salesforce.obnerex.facade.api.protobuf.data.PublisherConnectedAppCompat
import com.salesforce.obnerex.facade.api.protobuf.data.PublisherMarketingCloudPushCompat
import com.salesforce.obnerex.facade.api.protobuf.data.PublisherMultiAppSsoIdentityProviderCompat
import com.salesforce.obnerex.facade.api.protobuf.data.PublisherMultiAppSsoServiceProviderCompat
import com.salesforce.obnerex.facade.api.protobuf.data.PublisherSalesforcePushCompat
import com.salesforce.obnerex.facade.api.protobuf.data.PublisherSecuritySdkCompat
import com.salesforce.obnerex.facade.api.protobuf.data.PublisherServerCompat
import com.salesforce.obnerex.facade.api.protobuf.data.PublisherUrlManagementCompat

internal fun Facade.ConnectedApp.asCompat(): ConnectedAppCompat =
    PublisherConnectedAppCompat(enableNativeBrowserAuthentication)

/**
 * Builds a fresh message on each call, so callers never share a builder or a mutable message.
 */
internal fun ConnectedAppCompat.asProto(): Facade.ConnectedApp = Facade.ConnectedApp.newBuilder()
    .setEnableNativeBrowserAuthentication(enableNativeBrowserAuthentication)
    .build()

internal fun Facade.AppCenter.asCompat(): AppCenterCompat = PublisherAppCenterCompat(appSecret, url)

/**
 * Generated String setters throw NullPointerException on null, but AppCenterCompat's properties
 * are non-null, so a Kotlin implementation cannot pass one.
 */
internal fun AppCenterCompat.asProto(): Facade.AppCenter = Facade.AppCenter.newBuilder()
    .setAppSecret(appSecret)
    .setUrl(url)
    .build()

internal fun Facade.MarketingCloudPush.asCompat(): MarketingCloudPushCompat =
    PublisherMarketingCloudPushCompat(delayRegistrationUntilContactKeyIsSet)

internal fun MarketingCloudPushCompat.asProto(): Facade.MarketingCloudPush = Facade.MarketingCloudPush.newBuilder()
    .setDelayRegistrationUntilContactKeyIsSet(delayRegistrationUntilContactKeyIsSet)
    .build()

/**
 * The four arguments are positional, in the order url, hasSlashS, isLwr, isSandbox, so swapping
 * two of the Booleans on either side still compiles.
 */
internal fun Facade.Server.asCompat(): ServerCompat = PublisherServerCompat(url, hasSlashS, isLwr, isSandbox)

internal fun ServerCompat.asProto(): Facade.Server = Facade.Server.newBuilder()
    .setUrl(url)
    .setHasSlashS(hasSlashS)
    .setIsLwr(isLwr)
    .setIsSandbox(isSandbox)
    .build()

// The two enums share their names.
internal fun Facade.UserPermission.asCompat(): UserPermissionCompat = UserPermissionCompat.valueOf(name)

/**
 * Like asCompat above, this maps by constant name. Enum.valueOf throws IllegalArgumentException
 * when the name is missing from the target enum, so a constant added to one enum must also be
 * added to the other.
 */
internal fun UserPermissionCompat.asProto(): Facade.UserPermission = Facade.UserPermission.valueOf(name)

/**
 * Each repeated field becomes its own read-only list through toList, in message order. An absent
 * field gives an empty list, never null.
 */
internal fun Facade.UrlManagement.asCompat(): UrlManagementCompat = PublisherUrlManagementCompat(
    withinApp = withinAppList.toList(),
    external = externalList.toList(),
    externalBrowser = externalBrowserList.toList(),
    inAppBrowser = inAppBrowserList.toList(),
    sharedCookie = sharedCookieList.toList(),
    logout = logoutList.toList(),
)

/**
 * addAll appends in list order, so asCompat on the built message restores equal lists. A null
 * element would make the builder throw, but List<String> rules that out.
 */
internal fun UrlManagementCompat.asProto(): Facade.UrlManagement = Facade.UrlManagement.newBuilder()
    .addAllWithinApp(withinApp)
    .addAllExternal(external)
    .addAllExternalBrowser(externalBrowser)
    .addAllInAppBrowser(inAppBrowser)
    .addAllSharedCookie(sharedCookie)
    .addAllLogout(logout)
    .build()

internal fun Facade.SalesforcePush.asCompat(): SalesforcePushCompat = PublisherSalesforcePushCompat(enabled)

internal fun SalesforcePushCompat.asProto(): Facade.SalesforcePush =
    Facade.SalesforcePush.newBuilder().setEnabled(enabled).build()

internal fun Facade.Branding.asCompat(): BrandingCompat = PublisherBrandingCompat(primaryColor)

internal fun BrandingCompat.asProto(): Facade.Branding = Facade.Branding.newBuilder().setPrimaryColor(primaryColor).build()

internal fun Facade.SecuritySdk.asCompat(): SecuritySdkCompat = PublisherSecuritySdkCompat(enabled)

internal fun SecuritySdkCompat.asProto(): Facade.SecuritySdk = Facade.SecuritySdk.newBuilder().setEnabled(enabled).build()

/**
 * These are positional Strings (scheme, consumerKey, redirectUri), so swapping two of them
 * compiles without error.
 */
internal fun Facade.MultiAppSsoServiceProvider.asCompat(): MultiAppSsoServiceProviderCompat =
    PublisherMultiAppSsoServiceProviderCompat(scheme, consumerKey, redirectUri)

internal fun MultiAppSsoServiceProviderCompat.asProto(): Facade.MultiAppSsoServiceProvider =
    Facade.MultiAppSsoServiceProvider.newBuilder()
        .setScheme(scheme)
        .setConsumerKey(consumerKey)
        .setRedirectUri(redirectUri)
        .build()

/**
 * An unset message reads as the default instance, which stands for "no identity provider".
 */
internal fun Facade.MultiAppSsoIdentityProvider.asCompat(): MultiAppSsoIdentityProviderCompat? =
    if (this == Facade.MultiAppSsoIdentityProvider.getDefaultInstance()) null
    else PublisherMultiAppSsoIdentityProviderCompat(scheme.ifEmpty { null })

/**
 * A null scheme leaves the field unset. The built message then equals the default instance, which
 * asCompat above reads back as null rather than as a provider.
 */
internal fun MultiAppSsoIdentityProviderCompat.asProto(): Facade.MultiAppSsoIdentityProvider =
    Facade.MultiAppSsoIdentityProvider.newBuilder().apply { scheme?.let { setScheme(it) } }.build()
