/*
 * Bridges device-owner verification to a Nimbus web plugin through two bound methods,
 * checkUserIsDeviceOwner and isBiometricsReady. Each method first runs serviceIsEnabled and then
 * reports through respondSuccess or respondFailure, which log, end the Nimbus task, invoke the
 * callback and record a marker. checkUserIsDeviceOwner continues on AppScope and either shows an
 * enrollment dialog when the stored status is NONE or DENIED, or opens the system BiometricPrompt
 * directly. The prompt's outcome arrives in authenticationCallback, which answers through the
 * callback field, so the most recent caller's callback is shared state that a later call replaces.
 */
package com.obnerex.community.biometricsv2

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.obnerex.community.R
import com.obnerex.community.activity.CommunitiesLoginActivity
import com.obnerex.community.activity.login.ShowLoginActivityObserver
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.datastore.globalData
import com.obnerex.community.featureflags.FeatureFlagName
import com.obnerex.community.featureflags.LibraryFeatureFlagsService
import com.obnerex.community.l10n.R as BiometricsV2R
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.setAttributes
import com.obnerex.community.model.AuthState
import com.obnerex.community.proto.GlobalData
import com.obnerex.community.scopes.AppScope
import com.obnerex.community.sdk.getPref
import com.obnerex.community.service.UserManager
import com.obnerex.community.update.DialogData
import com.salesforce.nimbus.BindablePlugin
import com.salesforce.nimbus.PluginMethodBinding
import com.salesforce.nimbus.SerializablePluginMethodBinding
import com.salesforce.nimbus.platform.EnablementCheckResult
import com.salesforce.nimbus.platform.NimbusLogLevel
import com.salesforce.nimbus.platform.NimbusLogger
import com.salesforce.nimbus.platform.NimbusNativeService
import com.salesforce.nimbus.platform.log
import com.salesforce.nimbus.platform.nimbusTaskEnded
import com.salesforce.nimbus.platform.nimbusTaskStarted
import com.salesforce.nimbus.platform.serviceIsEnabled
import com.salesforce.nimbus.plugin.biometricsservice.BiometricsServiceFailure
import com.salesforce.nimbus.plugin.biometricsservice.BiometricsServiceInterface
import com.salesforce.nimbus.plugin.biometricsservice.BiometricsServiceOptions
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The companion's getInstance returns an instance only when biometrics v2 is enabled and the user
 * is logged in, and returns null otherwise.
 */
class CommunitiesBiometricsService(
    private val activity: FragmentActivity,
    nimbusLogger: NimbusLogger? = null,
    private val userManager: UserManager = GlobalServices.userManager
) : BiometricsServiceInterface,
    BindablePlugin,
    NimbusNativeService {

    override var loggerDelegate: NimbusLogger? = nimbusLogger
    /**
     * Both hooks start as null and are only declared here to satisfy NimbusNativeService.
     */
    override var enablementCheck: ((Map<String, Any>, (EnablementCheckResult) -> Unit) -> Unit)? =
        null
    override var permissionCheck: ((Array<String>, String, () -> Unit) -> Unit)? = null
    /**
     * Holds the callback from the latest checkUserIsDeviceOwner or isBiometricsReady call, because
     * the prompt and the enrollment dialog answer asynchronously through this field rather than
     * through a parameter.
     */
    private var callback: ((Boolean, BiometricsServiceFailure?) -> Unit)? = null
    /**
     * Counts rejected biometric attempts since the last success; shouldShowFailedDialog reads it.
     */
    private var failedAttemptCount = 0

    /**
     * Lazy so the prompt is built on first use, after authenticationCallback (declared further
     * down) has been initialized; an eager initializer here would receive a null callback.
     */
    private val biometricPrompt by lazy { createBiometricPrompt(activity) }

    override val pluginId = "BiometricsService"

    override val pluginName = "biometricsService"

    override val pluginVersion = "1.0.0"

    /**
     * Reads and writes the enrollment status kept in the application's global data store.
     */
    internal val biometricsV2Repository = BiometricsV2Repository(GlobalServices.application.globalData)

    /**
     * Only these two methods are callable from the Nimbus bridge.
     */
    override val boundMethods: List<PluginMethodBinding<Any>> = listOf(
        SerializablePluginMethodBinding(this::checkUserIsDeviceOwner),
        SerializablePluginMethodBinding(this::isBiometricsReady)
    )

    /**
     * Every branch reports under the task name CheckUserIsDeviceOwner, because the prompt is only
     * opened from that flow.
     */
    internal val authenticationCallback = object : BiometricPrompt.AuthenticationCallback() {

        override fun onAuthenticationError(
            errorCode: Int,
            errString: CharSequence
        ) {
            super.onAuthenticationError(errorCode, errString)
            // The prompt also reports cancellation and negative-button presses here, so these end
            // the task with the system's error text as the failure message.
            val failure = BiometricsServiceFailure.unknownReason(errString.toString())
            respondFailure(
                "CheckUserIsDeviceOwner",
                failure, callback
            )
        }

        override fun onAuthenticationFailed() {
            super.onAuthenticationFailed()
            // The prompt stays open after a rejected attempt, so the callback can receive a
            // failure here and later a success for the same prompt.
            failedAttemptCount++
            val failure = BiometricsServiceFailure.unknownReason("Authentication Failed")
            respondFailure("CheckUserIsDeviceOwner", failure, callback)
        }

        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
            super.onAuthenticationSucceeded(result)
            val user = GlobalServices.sdkManager().userAccountManager.currentUser
            // A null current user means the session ended while the prompt was showing.
            if (user == null) {
                // No current user: report the failure and go back to the main activity
                val failure =
                    BiometricsServiceFailure.unknownReason("Authentication Failed; user is logged out")
                respondFailure("CheckUserIsDeviceOwner", failure, callback)
                AppScope.launch {
                    GlobalServices.biometricsV2StateManager.setState(BiometricVerificationState.Successful)
                }
                // Restarts the main activity with the flag set to true and comingFromLoginActivity
                // set to false.
                GlobalServices.startMainActivity(activity, true, null, comingFromLoginActivity = false)
            } else {
                respondSuccess("CheckUserIsDeviceOwner", "Verified device owner", callback)
                // Cookie refresh and the state change run only when the host is the login
                // activity. finish() is called right after the coroutine is launched, not after it
                // completes.
                if (activity is CommunitiesLoginActivity) {
                    activity.launch {
                        userManager.updateSessionCookies()
                        GlobalServices.biometricsV2StateManager.setState(BiometricVerificationState.Successful)
                    }
                    activity.finish()
                }
                // A success clears the count so that shouldShowFailedDialog starts over.
                resetFailedAttemptCount()
            }
        }
    }

    /**
     * Returns false when v2 is off or the user is not logged in. Otherwise it returns true for a
     * stored status of DENIED or NONE, so a user who declined is asked again on every check. Any
     * other status returns false.
     */
    suspend fun shouldShowBiometricsV2EnrollmentDialog(): Boolean {
        if (!ShowLoginActivityObserver.isBiometricsV2Enabled() ||
            GlobalServices.userManager.authState != AuthState.IsLoggedIn
        ) {
            return false
        }

        // Each first() call takes the flow's current value; the status is read again on the next
        // line instead of reusing this value.
        if (biometricsV2Repository.biometricsV2EnrollmentStatus().first() == GlobalData.BiometricsV2EnrollmentStatus.DENIED) {
            return true
        }
        return biometricsV2Repository.biometricsV2EnrollmentStatus().first() == GlobalData.BiometricsV2EnrollmentStatus.NONE
    }

    override fun checkUserIsDeviceOwner(
        options: BiometricsServiceOptions?,
        callback: (Boolean, BiometricsServiceFailure?) -> Unit
    ) {
        if (options != null) {
            // The button-press marker is recorded only when options were supplied.
            GlobalServices.markerScope.mark(GlobalMarker.BiometricLoginButtonPressed, {
                setAttributes("hasBiometricsEnabled" to ShowLoginActivityObserver.isBiometricsV2Enabled())
            })
        }
        // Stored before the enablement check so that the asynchronous prompt and dialog paths can
        // answer the caller.
        this.callback = callback

        nimbusTaskStarted("CheckUserIsDeviceOwner")
        val result = serviceIsEnabled(mapOf("PluginTaskName" to "CheckUserIsDeviceOwner"))
        if (!result.enabled) {
            respondFailure("CheckUserIsDeviceOwner",
                BiometricsServiceFailure.serviceNotEnabled(activity, result.error)
                , callback)
            return
        }

        // The method returns before the user answers, because deciding between the dialog and the
        // prompt needs a suspending read of stored data.
        AppScope.launch {
            authExperience(options)
        }
    }

    internal suspend fun authExperience(options: BiometricsServiceOptions?) {
        if (shouldShowBiometricsV2EnrollmentDialog()) {
            showOptInExperience(options)
        } else {
            showAuthExperience(options)
        }
    }

    /**
     * The dialog has an empty title and a message formatted with the app name. Accepting goes
     * straight to the prompt without storing a status here. Declining stores DENIED, and the next
     * check shows the dialog again.
     */
    internal suspend fun showOptInExperience(options: BiometricsServiceOptions?) {
        BiometricsV2DialogHandlerProvider.getInstance(activity, this)
            .showEnrollmentDialog(
                DialogData(
                    title = "",
                    message = activity.getString(
                        BiometricsV2R.string.biometrics_v2_enrollment_description,
                        activity.getString(R.string.app_name)
                    ),
                    positiveButtonText = activity.getString(BiometricsV2R.string.biometrics_v2_enrollment_okay),
                    negativeButtonText = activity.getString(BiometricsV2R.string.biometrics_v2_enrollment_dont_allow)
                )
            ) { isEnrolling ->
                AppScope.launch {
                    // Declining stores DENIED and fails the pending callback.
                    if (isEnrolling) {
                        showAuthExperience(options)
                    } else {
                        biometricsV2Repository.persistBiometricsV2Enrollment(GlobalData.BiometricsV2EnrollmentStatus.DENIED)
                        respondFailure("CheckUserIsDeviceOwner", BiometricsServiceFailure.unknownReason("Biometrics enrollment declined"), callback)
                    }
                }
            }
    }

    /**
     * Only checks capability and never opens a prompt; the answer is synchronous.
     */
    override fun isBiometricsReady(
        options: BiometricsServiceOptions?,
        callback: (Boolean, BiometricsServiceFailure?) -> Unit
    ) {
        nimbusTaskStarted("IsBiometricsReady")
        this.callback = callback

        val result = serviceIsEnabled(mapOf("PluginTaskName" to "IsBiometricsReady"))
        if (!result.enabled) {
            respondFailure("IsBiometricsReady",
                BiometricsServiceFailure.serviceNotEnabled(activity, result.error)
                , callback)
            return
        }

        // Readiness is judged with the same authenticator set that the prompt would use.
        val pinCodeFallback = useFallback()

        when (val canAuthenticateResult = canAuthenticate(pinCodeFallback)) {
            is CanAuthenticateResult.Success -> respondSuccess("IsBiometricsReady", "Biometrics ready", callback)
            is CanAuthenticateResult.Failure -> respondFailure("IsBiometricsReady", canAuthenticateResult.biometricsServiceFailure, callback)
        }
    }

    /**
     * Fallback is on unless the preference equals "false" ignoring case. For example, "FALSE"
     * gives false, while a missing preference becomes "" and gives true.
     */
    internal fun useFallback(): Boolean {
        return (getPref("ENABLE_BIOMETRIC_LOGIN_FALLBACK") ?: "").lowercase() != "false"
    }

    /**
     * Maps BiometricManager status codes to a result. BIOMETRIC_SUCCESS gives Success, both
     * hardware codes give HardwareError, and every other code (for example none enrolled) gives
     * NotConfigured.
     */
    internal fun canAuthenticate(pinCodeFallback: Boolean): CanAuthenticateResult {
        val biometricManager = BiometricManager.from(activity)
        return when (biometricManager.canAuthenticate(getAuthenticationType(pinCodeFallback))) {
            BiometricManager.BIOMETRIC_SUCCESS -> {
                CanAuthenticateResult.Success
            }
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE,
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> {
                // This error marker is separate from the one respondFailure records when the
                // caller reports the failure.
                GlobalServices.markerScope.markError(GlobalMarker.BiometricAuthentication, {
                    setAttributes(
                        "isAccessGranted" to false,
                        "fallbacksEnabled" to useFallback(),
                        "ErrorReason" to "HardwareNotAvailable"
                    )
                })
                CanAuthenticateResult.Failure.HardwareError(
                    BiometricsServiceFailure.hardwareNotAvailable(
                        activity
                    )
                )
            }
            else -> {
                GlobalServices.markerScope.markError(GlobalMarker.BiometricAuthentication, {
                    setAttributes(
                        "isAccessGranted" to false,
                        "fallbacksEnabled" to useFallback(),
                        "ErrorReason" to "NotConfigured"
                    )
                })
                CanAuthenticateResult.Failure.NotConfigured(
                    BiometricsServiceFailure.notConfigured(
                        activity
                    )
                )
            }
        }
    }

    /**
     * Order: log, end the Nimbus task, invoke the callback, then record an access-granted marker
     * with the fallback setting.
     */
    private fun respondSuccess(
        taskName: String,
        successMessage: String,
        callback: ((Boolean, BiometricsServiceFailure?) -> Unit)?
    ) {
        log(taskName, successMessage, NimbusLogLevel.INFO)
        nimbusTaskEnded(taskName, null, null)
        callback?.invoke(true, null)
        GlobalServices.markerScope.mark(GlobalMarker.BiometricAuthentication, {
            setAttributes(
                "isAccessGranted" to true,
                "fallbacksEnabled" to useFallback()
            )
        })
    }

    private fun respondFailure(
        taskName: String,
        failure: BiometricsServiceFailure,
        callback: ((Boolean, BiometricsServiceFailure?) -> Unit)?
    ) {
        // Uses the localized message when present and the plain message otherwise.
        log(taskName, failure.localizedMessage ?: failure.message, NimbusLogLevel.ERROR)
        nimbusTaskEnded(taskName, null, failure)
        callback?.invoke(false, failure)
        GlobalServices.markerScope.markError(GlobalMarker.BiometricAuthentication, {
            setAttributes(
                "isAccessGranted" to false,
                "fallbacksEnabled" to useFallback(),
                "ErrorReason" to failure.message
            )
        })
    }

    /**
     * Opens the system prompt when capability allows it, and otherwise reports the capability
     * failure through the stored callback.
     */
    internal fun showAuthExperience(options: BiometricsServiceOptions?) {
        val pinCodeFallback = useFallback()
        val canAuthenticateResult = canAuthenticate(pinCodeFallback)
        if (canAuthenticateResult is CanAuthenticateResult.Success) {
            // Repeats the capability query with the same authenticators to pick the default title.
            // A title from options takes precedence over both strings.
            val canAuthResult =
                BiometricManager.from(activity).canAuthenticate(getAuthenticationType(pinCodeFallback))
            val biometricsTitle = options?.permissionRequestTitle
                ?: if (canAuthResult == BiometricManager.BIOMETRIC_SUCCESS) {
                    activity.getString(BiometricsV2R.string.confirm_biometrics_title)
                } else {
                    activity.getString(BiometricsV2R.string.confirm_passcode_title)
                }
            val promptInfoBuilder = BiometricPrompt.PromptInfo.Builder()
                .setTitle(biometricsTitle)
                .setAllowedAuthenticators(getAuthenticationType(pinCodeFallback))
                .setConfirmationRequired(false)
            // BiometricPrompt requires a negative button when device credentials are not allowed
            // and rejects one when they are, so the button text is set only without fallback.
            if (!pinCodeFallback) {
                promptInfoBuilder.setNegativeButtonText(activity.resources.getString(BiometricsV2R.string.dismissible_redirect_to_app_settings_cancel))
            }
            val promptInfo = promptInfoBuilder.build()
            authenticate(promptInfo)
        } else if (canAuthenticateResult is CanAuthenticateResult.Failure) {
            respondFailure("CheckUserIsDeviceOwner", canAuthenticateResult.biometricsServiceFailure, callback)
        }
    }

    internal fun createBiometricPrompt(activity: FragmentActivity): BiometricPrompt {
        // The main executor delivers authenticationCallback results on the main thread.
        val executor = ContextCompat.getMainExecutor(activity)
        return BiometricPrompt(activity, executor, authenticationCallback)
    }

    internal fun authenticate(promptInfo: BiometricPrompt.PromptInfo) {
        // The prompt must be shown from the UI thread, but this is reached from AppScope
        // coroutines.
        activity.runOnUiThread {
            biometricPrompt.authenticate(promptInfo)
        }
    }

    internal fun cancelAuthentication() {
        biometricPrompt.cancelAuthentication()
    }

    /**
     * Weak biometrics are always allowed, and the device PIN, pattern or password is added when
     * fallback is on. For example, true yields BIOMETRIC_WEAK or DEVICE_CREDENTIAL.
     */
    private fun getAuthenticationType(pinCodeFallback: Boolean): Int {
        return if (pinCodeFallback) {
            BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL
        } else {
            BiometricManager.Authenticators.BIOMETRIC_WEAK
        }
    }

    internal fun resetFailedAttemptCount() {
        failedAttemptCount = 0
    }

    internal fun shouldShowFailedDialog(): Boolean {
        // Strictly greater than 3, so this is false after three rejections and true from the
        // fourth onward.
        return failedAttemptCount > 3
    }

    /**
     * shouldBlockUrlLoading is computed once, when the companion is initialized, so later login or
     * flag changes do not affect it.
     */
    companion object {
        // Delay url loading if we're on biometrics v2 and are logged in,
        // and only if the feature flag is on.
        internal val shouldBlockUrlLoading =
            LibraryFeatureFlagsService.featureFlags.getValue(FeatureFlagName.DELAY_URL_LOADING) &&
                ShowLoginActivityObserver.isBiometricsV2Enabled() &&
                GlobalServices.userManager.authState == AuthState.IsLoggedIn

        /**
         * The userManager argument is used only for the login check. The created instance gets the
         * constructor's default GlobalServices.userManager.
         */
        fun getInstance(
            activity: FragmentActivity,
            isBiometricsV2Enabled: Boolean = ShowLoginActivityObserver.isBiometricsV2Enabled(),
            nimbusLogger: NimbusLogger? = null,
            userManager: UserManager = GlobalServices.userManager
        ): CommunitiesBiometricsService? {
            return if (isBiometricsV2Enabled &&
                userManager.authState == AuthState.IsLoggedIn
            ) {
                CommunitiesBiometricsService(activity, nimbusLogger)
            } else {
                null
            }
        }
    }
}
