/*
 * Shows a dialog that asks the user whether to turn on biometric sign-in or keep using the
 * password, and passes the answer to a BiometricAuthenticationManager. The manager defaults to the
 * SDK singleton's instance, so it can be swapped in through the constructor. onCreateView inflates
 * the layout, sets the light or dark dialog style, and wires the two buttons. Each button records
 * the choice and then closes the dialog.
 */
package com.salesforce.androidsdk.ui

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import com.salesforce.androidsdk.R
import com.salesforce.androidsdk.app.SalesforceSDKManager
import com.salesforce.androidsdk.security.interfaces.BiometricAuthenticationManager

/**
 * Prompt for getting biometric auth opted-in.
 */
class BiometricAuthOptInPrompt(
    private val bioAuthManager: BiometricAuthenticationManager = SalesforceSDKManager.getInstance().biometricAuthenticationManager
) : DialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val isDarkTheme = SalesforceSDKManager.getInstance().isDarkTheme

        val rootView = inflater.inflate(R.layout.sf__biometric_enrollment_prompt, container)

        // Get root view's context for easier use
        val ctx = rootView.context

        // Set theme
        ctx.setTheme(when(isDarkTheme) {
            true -> R.style.SalesforceSDK_AlertDialog_Dark
            else -> R.style.SalesforceSDK_AlertDialog
        })

        // dialog is null when this fragment is not shown as a dialog, so the safe calls skip the
        // title and background in that case.
        val dialog: Dialog? = this@BiometricAuthOptInPrompt.dialog
        dialog?.setTitle(R.string.sf__biometric_opt_in_title)
        // The transparent window background lets the inflated layout's own background show without
        // the default dialog frame.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Set up button click listeners
        rootView.findViewById<Button>(R.id.sf__enable_biometric_button)!!.setOnClickListener {
            // This calls the opt-in method with its default argument. The password button below
            // passes false, and both buttons dismiss the dialog only after the choice is recorded.
            bioAuthManager.biometricOptIn()
            this@BiometricAuthOptInPrompt.dismiss()
        }

        rootView.findViewById<Button>(R.id.sf__use_password_button)!!.setOnClickListener {
            bioAuthManager.biometricOptIn(false)
            this@BiometricAuthOptInPrompt.dismiss()
        }

        return rootView
    }
}
