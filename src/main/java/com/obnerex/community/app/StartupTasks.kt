package com.obnerex.community.app

import com.obnerex.community.marker.EventCallback
import com.obnerex.community.marker.duration
import com.obnerex.community.model.User
import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.push.PushMessaging
import kotlinx.coroutines.CoroutineScope

/**
 * A signed-in user's session cookies may be gone since the last run (the WebView's store is not
 * always flushed), so they are set again from the stored account.
 */
internal fun sessionCookiesTask(): suspend CoroutineScope.() -> Unit = {
    if (GlobalServices.userManager.user is User.LoggedIn) {
        GlobalServices.logger.i("Setting the session cookies of the stored user")
        // Only a LoggedIn user has an account to build cookies from, so guests are skipped.
        GlobalServices.userManager.updateSessionCookies()
    }
}

/**
 * A signed-in user gets the site's push notifications when the configuration turns them on.
 */
internal fun salesforcePushTask(): suspend CoroutineScope.() -> Unit = {
    val user = GlobalServices.userManager.user
    if (GlobalServices.facade.salesforcePush.enabled && user is User.LoggedIn) {
        // Registration uses an account rebuilt from the stored bundle. A guest, or a configuration
        // with push disabled, skips it.
        PushMessaging.register(GlobalServices.application, UserAccount(user.bundle))
    }
}

/**
 * The duration is logged in milliseconds, for example "App cold start took 850 ms".
 */
internal val appColdStartCallback: EventCallback = { event ->
    GlobalServices.logger.i("App cold start took ${event.duration} ms")
}

/**
 * Push configurations that wait for a contact key register once it is known, so the key is synced
 * at each start.
 */
internal fun marketingPushTask(): suspend CoroutineScope.() -> Unit = {
    GlobalServices.marketingCloudManager.updateContactKey()
}

/**
 * A playground app opens sites it has no rules for; it starts from the rules of its configuration.
 */
internal fun playgroundTask(): suspend CoroutineScope.() -> Unit = {
    GlobalServices.urlManagementRepository.update(GlobalServices.facade.urlManagement)
}
