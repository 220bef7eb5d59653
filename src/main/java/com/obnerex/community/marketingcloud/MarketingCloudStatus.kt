package com.obnerex.community.marketingcloud

/**
 * State of the Marketing Cloud SDK; it stays Unknown while Marketing Cloud is off.
 */
enum class MarketingCloudStatus {
    /**
     * The only value, so every status reads Unknown.
     */
    Unknown,
}
