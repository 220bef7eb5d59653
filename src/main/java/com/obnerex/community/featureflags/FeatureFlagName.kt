/*
 * Lists the app's feature flags, each tied to the string key that the flag manager and its data
 * use. Because the keys mix upper and lower case, lookups by key are exact and case-sensitive.
 */
package com.obnerex.community.featureflags

enum class FeatureFlagName(val key: String) {
    ALLOW_BROWSER_LOGIN("AllowBrowserLogin"),
    SHOW_LOGIN_TITLE_BAR("ShowLoginTitleBar"),
    BIOMETRICS_V2("BiometricsV2"),
    FACADE_CACHING("FacadeCache"),
    SNAPSHOT_DETECTION("snapshotDetection"),
    NOT_A_FLAG("NotAFlag"),
    TEST_FLAG("TestingFlag"),
    ENHANCED_DOWNLOADS("EnhancedDownloads"),
    FALSE_LOGINS("falseLogins"),
    AUTH_GUEST_TAB_CHANGE("authGuestTabBehaviorChange"),
    PR_ON_UPGRADE("pushMessagingRegistrationUpgrade"),
    MC_PROFILE_ID("marketingCloudProfileIdSync"),
    DELAY_URL_LOADING("delayUrlLoadingBiometricsV2"),
    ;

    companion object {
        // This allows us to get an enum value from its string key.
        private val map = values().associateBy(FeatureFlagName::key)
        /**
         * For example, fromKey("FacadeCache") gives FACADE_CACHING, while fromKey("facadeCache")
         * or any unlisted key gives null.
         */
        fun fromKey(key: String): FeatureFlagName? = map[key]
    }
}
