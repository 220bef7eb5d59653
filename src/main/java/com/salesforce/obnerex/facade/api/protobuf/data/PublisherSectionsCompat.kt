/*
 * Holds the facade sections as immutable Kotlin values, with one data class per compat interface.
 * Each class overrides exactly its interface's properties through the constructor. The conversions
 * in SectionsCompatImpl create them from protobuf messages. As data classes they compare, hash and
 * copy by property value, so a round trip through asProto and asCompat yields an equal object.
 * They are Serializable through their interfaces.
 */
package com.salesforce.obnerex.facade.api.protobuf.data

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

data class PublisherConnectedAppCompat(override val enableNativeBrowserAuthentication: Boolean) : ConnectedAppCompat

data class PublisherAppCenterCompat(override val appSecret: String, override val url: String) : AppCenterCompat

data class PublisherMarketingCloudPushCompat(override val delayRegistrationUntilContactKeyIsSet: Boolean) :
    MarketingCloudPushCompat

data class PublisherServerCompat(
    override val url: String,
    override val hasSlashS: Boolean,
    override val isLwr: Boolean,
    override val isSandbox: Boolean,
) : ServerCompat

/**
 * Equality compares the six lists element by element and in order, so the same patterns in a
 * different order make a different value.
 */
data class PublisherUrlManagementCompat(
    override val withinApp: List<String>,
    override val external: List<String>,
    override val externalBrowser: List<String>,
    override val inAppBrowser: List<String>,
    override val sharedCookie: List<String>,
    override val logout: List<String>,
) : UrlManagementCompat

data class PublisherSalesforcePushCompat(override val enabled: Boolean) : SalesforcePushCompat

data class PublisherBrandingCompat(override val primaryColor: String) : BrandingCompat

data class PublisherSecuritySdkCompat(override val enabled: Boolean) : SecuritySdkCompat

data class PublisherMultiAppSsoServiceProviderCompat(
    override val scheme: String,
    override val consumerKey: String,
    override val redirectUri: String,
) : MultiAppSsoServiceProviderCompat

/**
 * scheme is null when the message's string was empty, and asProto then leaves the field unset.
 */
data class PublisherMultiAppSsoIdentityProviderCompat(override val scheme: String?) : MultiAppSsoIdentityProviderCompat
