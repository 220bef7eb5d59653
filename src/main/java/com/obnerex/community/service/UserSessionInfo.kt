package com.obnerex.community.service

import com.obnerex.community.model.User
import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.rest.RestClient
import java.util.concurrent.TimeUnit

/** How often the user manager checks the SDK for a changed user or client. */
val USER_REFRESH_TIME: Long = TimeUnit.SECONDS.toMillis(30)

/**
 * One published session: the user and the REST client that talks to the site for them.
 */
data class UserSessionInfo(val user: User, val restClient: RestClient?)

/**
 * A missing additionalOauthValues becomes an empty map, so readers never see null there. The other
 * fields pass through as they are.
 */
internal fun asReducedUserAccount(account: UserAccount) = ReducedUserAccount(
    authToken = account.authToken,
    communityUrl = account.communityUrl,
    instanceServer = account.instanceServer,
    additionalOauthValues = account.additionalOauthValues ?: emptyMap(),
)
