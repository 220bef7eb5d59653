package com.obnerex.community.marketingcloud.intent

import androidx.annotation.DrawableRes

/**
 * How Marketing Cloud notifications look: the small icon shown in the status bar.
 */
data class MarketingCloudNotificationCustomizationOptions(@DrawableRes val smallIconResId: Int)
