package com.obnerex.community.marketingcloud

/**
 * Supplies the profile id (contact key) that Marketing Cloud registers the device under.
 */
interface ProfileIdProvider {
    /**
     * Null means no profile id is available for this call.
     */
    fun getProfileId(isDelayedRegistration: Boolean): String?
}
