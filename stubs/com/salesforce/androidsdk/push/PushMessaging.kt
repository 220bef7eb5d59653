// Stand-in for the maker's mobile SDK: push registration of each account (only the state is kept, there is no push
// service) and, in the push service's place, delivery of a message to the app's receiver.
package com.salesforce.androidsdk.push

import android.content.Context
import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.app.SalesforceSDKManager
import java.util.UUID

object PushMessaging {

    @JvmStatic
    fun register(context: Context, account: UserAccount) {
        val key = key(account)
        prefs(context).run { if (!contains(key)) edit().putString(key, UUID.randomUUID().toString()).apply() }
    }

    /** Drops the account's registration, and every registration with the last account. */
    @JvmStatic
    fun unregister(context: Context, account: UserAccount, isLastAccount: Boolean) {
        prefs(context).edit().remove(key(account)).apply { if (isLastAccount) clear() }.apply()
    }

    @JvmStatic
    fun clearRegistrationInfo(context: Context, account: UserAccount) {
        prefs(context).edit().remove(key(account)).apply()
    }

    /** Hands a message's data, as the push service gives it, to the receiver the app set. */
    @JvmStatic
    fun deliver(data: Map<String, String>) {
        SalesforceSDKManager.getInstance().pushReceiver?.onPushMessageReceived(data)
    }

    private fun key(account: UserAccount) = "${account.orgId}/${account.userId}"

    private fun prefs(context: Context) = context.getSharedPreferences("sf_push", Context.MODE_PRIVATE)
}
