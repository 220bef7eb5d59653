package com.salesforce.obnerex.facade.api

import java.io.Serializable

/**
 * UNRECOGNIZED mirrors protobuf's value for an enum number this build does not know.
 */
enum class AppTypeCompat { SAPP, EXPERIENCE, UNRECOGNIZED }

enum class MobileOsCompat { IOS, ANDROID, UNRECOGNIZED }

/**
 * A device permission the app configuration declares; the app asks only for the ones listed.
 */
enum class UserPermissionCompat { CAMERA, MICROPHONE, LOCATION, BACKGROUND_LOCATION, CALENDAR, CONTACTS, UNRECOGNIZED }

/**
 * Every section is Serializable, so its implementations may hold only serializable fields.
 */
interface ConnectedAppCompat : Serializable {
    val enableNativeBrowserAuthentication: Boolean
}

/**
 * Where log reports are uploaded.
 */
interface AppCenterCompat : Serializable {
    val appSecret: String
    val url: String
}

interface MarketingCloudPushCompat : Serializable {
    val delayRegistrationUntilContactKeyIsSet: Boolean
}

/**
 * A community site of a publisher app; the first non-sandbox server is the main site.
 */
interface ServerCompat : Serializable {
    val url: String
    val hasSlashS: Boolean
    val isLwr: Boolean
    val isSandbox: Boolean
}

/**
 * URL patterns (regular expressions) for each place a link may open in.
 */
interface UrlManagementCompat : Serializable {
    /**
     * Each list holds patterns. The list a URL matches decides where it opens. An empty list
     * matches nothing.
     */
    val withinApp: List<String>
    val external: List<String>
    val externalBrowser: List<String>
    val inAppBrowser: List<String>
    val sharedCookie: List<String>
    val logout: List<String>
}

interface SalesforcePushCompat : Serializable {
    val enabled: Boolean
}

interface BrandingCompat : Serializable {
    val primaryColor: String
}

interface SecuritySdkCompat : Serializable {
    val enabled: Boolean
}

interface MultiAppSsoServiceProviderCompat : Serializable {
    val scheme: String
    val consumerKey: String
    val redirectUri: String
}

interface MultiAppSsoIdentityProviderCompat : Serializable {
    /**
     * Null when the identity provider names no scheme; asCompat turns the proto's empty string
     * into null.
     */
    val scheme: String?
}
