/*
 * Declares a holder for a site's My Domain auth configuration: a state flow of the latest value, a
 * refresh call, and a lookup by URL.
 */
package com.obnerex.community.sdk

import com.salesforce.androidsdk.util.AuthConfigUtil
import kotlinx.coroutines.flow.StateFlow

interface AuthConfigUpdater {
    val authConfig: StateFlow<AuthConfigUtil.MyDomainAuthConfig?>
    suspend fun update(): AuthConfigUtil.MyDomainAuthConfig?
    suspend fun getMyDomainAuthConfig(
        url: String,
        hasSlashS: Boolean
    ): AuthConfigUtil.MyDomainAuthConfig?
}
