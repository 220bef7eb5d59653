// Stand-in for the maker's mobile SDK: biometric unlock of the signed-in account. Only the user's answer to the opt-in
// prompt is kept; the prompt shows on the main screen after a sign-in whose org asks for biometric unlock.
package com.salesforce.androidsdk.security

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.app.SalesforceSDKManager
import com.salesforce.androidsdk.security.interfaces.BiometricAuthenticationManager
import com.salesforce.androidsdk.ui.BiometricAuthOptInPrompt

class BiometricUnlockManager(private val sdk: SalesforceSDKManager) : BiometricAuthenticationManager {

    private val prefs get() = sdk.appContext.getSharedPreferences("sf_biometric_unlock", Context.MODE_PRIVATE)

    override fun biometricOptIn(optIn: Boolean) {
        val user = sdk.userAccountManager.currentUser ?: return
        prefs.edit().putBoolean(key(user), optIn).apply()
    }

    /** The account's answer to the prompt; null before it gave one. */
    fun optedIn(account: UserAccount): Boolean? = key(account).takeIf(prefs::contains)?.let { prefs.getBoolean(it, false) }

    /** After [account] signed in: when its org's admin setting asks for biometric unlock, [app]'s main screen prompts next. */
    fun onSignedIn(account: UserAccount, app: Application) {
        if (sdk.adminSettingsManager.getPrefs(account)[SETTING]?.toBoolean() != true) return
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                if (activity !is FragmentActivity || !sdk.mainActivityClass.isInstance(activity)) return
                app.unregisterActivityLifecycleCallbacks(this)
                BiometricAuthOptInPrompt(this@BiometricUnlockManager).show(activity.supportFragmentManager, TAG)
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }

    private fun key(account: UserAccount) = "${account.orgId}/${account.userId}"

    companion object {
        /** The admin setting (a connected app attribute) that asks for biometric unlock. */
        const val SETTING = "ENABLE_BIOMETRIC_UNLOCK"
        const val TAG = "sf__biometric_opt_in"
    }
}
