package com.obnerex.community.marketingcloud

/**
 * Names one Marketing Cloud push configuration of the app configuration by its app id.
 */
data class MarketingCloudKey(val appId: String)
