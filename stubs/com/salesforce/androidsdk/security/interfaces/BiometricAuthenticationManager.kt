// Stand-in for the maker's mobile SDK: unlocking the app with biometrics.
package com.salesforce.androidsdk.security.interfaces

interface BiometricAuthenticationManager {
    /** Records the user's choice: biometric unlock, or the password. */
    fun biometricOptIn(optIn: Boolean = true)
}
