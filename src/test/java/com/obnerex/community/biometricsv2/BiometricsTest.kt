/*
 * Covers the biometric flows around the signed-in screen. mainScreen signs in with the given org
 * settings, seeds the earlier gater flags, opens the main screen and plays the page's bootstrap up
 * to its answer to fetchGaterFlags. returnAfter backgrounds the screen and moves the background
 * timer back. The v2 test accepts enrolment, returns after 16 minutes to the login screen, fails
 * four times, uses the passcode, then answers a device owner check after a declined enrolment. The
 * second test checks that the opt-in prompt survives a recreate and stores each button's answer.
 */
package com.obnerex.community.biometricsv2

import android.app.AlertDialog
import android.hardware.biometrics.BiometricManager
import android.widget.Button
import androidx.biometric.BiometricPrompt
import com.obnerex.community.TestHost
import com.obnerex.community.TestHost.Companion.webViews
import com.obnerex.community.activity.BgTimerImpl
import com.obnerex.community.activity.CommunitiesLoginActivity
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.ailtn.InternalBridgeJsInterface
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.datastore.globalData
import com.obnerex.community.featureflags.LibraryFeatureFlagsService
import com.obnerex.community.l10n.R
import com.obnerex.community.proto.GlobalData.BiometricsV2EnrollmentStatus
import com.obnerex.community.sdk.getPref
import com.salesforce.androidsdk.R as SdkR
import com.salesforce.androidsdk.app.SalesforceSDKManager
import com.salesforce.androidsdk.security.BiometricUnlockManager
import com.salesforce.androidsdk.ui.BiometricAuthOptInPrompt
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBiometricManager

/** The signed-in main screen started by the login, its splash dismissed by the page, which answers [flags]. */
internal fun TestHost.mainScreen(settings: Map<String, String>, flags: Map<String, Boolean>): ActivityController<CommunitiesWebviewActivity> {
    // Added to the fake server's settings before signIn, so the sign-in's settings fetch returns
    // them.
    server.customAttributes.putAll(settings)
    val login = signIn()
    // Waits until each setting is in the stored preferences; an empty map passes at once.
    check(idleUntil { settings.all { (k, v) -> getPref(k) == v } })
    // The flags the page gave in an earlier run
    LibraryFeatureFlagsService.updateGaterFlags(flags.mapValues { JsonPrimitive(it.value) })
    val main = Robolectric.buildActivity(CommunitiesWebviewActivity::class.java, shadowOf(login.get()).nextStartedActivity).setup()
    check(idleUntil { main.get().webViews().any { shadowOf(it).lastLoadedUrl != null } })
    val webView = main.get().webViews().first()
    val bridge = shadowOf(webView).getJavascriptInterface("_NativeInternalBridge") as InternalBridgeJsInterface
    bridge.webAppBootstrapDone("""{"menuItems":[]}""")
    bridge.webAppPageLoadDone(false)
    check(idleUntil { shadowOf(webView).lastEvaluatedJavascript?.contains("fetchGaterFlags") == true })
    // Builds the JSON object by hand, e.g. {"BiometricsV2":true}; values are unquoted booleans and
    // keys are not escaped.
    bridge.onGateFlagsFetchSuccess(flags.entries.joinToString(",", "{", "}") { (k, v) -> "\"$k\":$v" })
    return main
}

/** The main screen comes back after [minutes] in the background. */
internal fun TestHost.returnAfter(main: ActivityController<CommunitiesWebviewActivity>, minutes: Long) {
    main.pause().stop()
    // Moves the stored stop time back by the minutes, so on restart the screen sees that long an
    // absence without real waiting.
    BgTimerImpl(GlobalServices.application.globalData).let { it.stopTimeMs -= TimeUnit.MINUTES.toMillis(minutes) }
    main.restart().resume()
    // Half a second of idling with a never-true condition lets the work started by resume run.
    idleUntil(500) { false }
}

@RunWith(RobolectricTestRunner::class)
class BiometricsTest {
    @get:Rule val host = TestHost()

    private val app get() = GlobalServices.application
    private val repository get() = BiometricsV2Repository(app.globalData)

    /**
     * True once the latest alert dialog is showing with exactly this message; false if none
     * appears before the wait runs out.
     */
    private fun dialogShowing(message: String) = host.idleUntil {
        ShadowAlertDialog.getLatestAlertDialog()?.let { it.isShowing && shadowOf(it).message == message } == true
    }

    @Test
    fun `v2 offers enrolment after sign-in and checks the device owner on return, with the failed dialog and the passcode`() {
        // Lets the biometric manager report it can authenticate, which the enrolment offer below
        // needs.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        val main = host.mainScreen(mapOf("ENABLE_OPT_IN_BIOMETRIC_LOGIN" to "true"), mapOf("BiometricsV2" to true))
        assertTrue(dialogShowing(app.getString(R.string.biometrics_v2_enrollment_description, app.getString(com.obnerex.community.R.string.app_name))))
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(host.idleUntil { runBlocking { repository.biometricsV2EnrollmentStatus().first() } == BiometricsV2EnrollmentStatus.ACCEPTED })
        // The org does not ask for the SDK's biometric unlock.
        assertEquals(null, main.get().supportFragmentManager.findFragmentByTag(BiometricUnlockManager.TAG))

        // After 16 minutes away the main screen starts the login screen, whose intent the next
        // lines check.
        host.returnAfter(main, 16)
        val intent = shadowOf(main.get()).nextStartedActivity
        assertEquals(CommunitiesLoginActivity::class.java.name, intent.component?.className)
        val login = Robolectric.buildActivity(CommunitiesLoginActivity::class.java, intent).setup().get()
        val service = login.communitiesBiometricsService!!
        assertTrue(host.idleUntil { login.supportFragmentManager.fragments.isNotEmpty() })
        // Four rejected attempts give the failed dialog, whose passcode button prompts again
        repeat(4) { service.authenticationCallback.onAuthenticationFailed() }
        assertTrue(dialogShowing(app.getString(R.string.biometrics_v2_failed_auth_description)))
        val passcode = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL)
        assertEquals(app.getString(R.string.biometrics_v2_failed_auth_use_passcode), passcode.text)
        passcode.performClick()
        host.idleUntil(500) { false }
        // AuthenticationResult has no public constructor, so it is built by reflection with a null
        // crypto object and the device-credential type.
        val result = BiometricPrompt.AuthenticationResult::class.java.declaredConstructors.first().apply { isAccessible = true }
            .newInstance(null, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_DEVICE_CREDENTIAL) as BiometricPrompt.AuthenticationResult
        service.authenticationCallback.onAuthenticationSucceeded(result)
        assertTrue(host.idleUntil { login.isFinishing })

        // A declined enrolment answers the page's device owner check
        runBlocking { repository.persistBiometricsV2Enrollment(BiometricsV2EnrollmentStatus.DENIED) }
        var passed: Boolean? = null
        // The callback's first argument says whether the check passed; passed stays null until the
        // callback is called.
        service.checkUserIsDeviceOwner(null) { ok, _ -> passed = ok }
        assertTrue(dialogShowing(app.getString(R.string.biometrics_v2_enrollment_description, app.getString(com.obnerex.community.R.string.app_name))))
        // The negative button declines, so the page's check must report false.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertTrue(host.idleUntil { passed == false })
    }

    @Test
    fun `the SDK's opt-in prompt follows a sign-in whose org asks for biometric unlock, and records either answer`() {
        val sdk = SalesforceSDKManager.getInstance()
        host.server.customAttributes[BiometricUnlockManager.SETTING] = "true"
        // Each button is tried on a fresh sign-in, paired with the opt-in value it should store.
        for ((button, answer) in listOf(SdkR.id.sf__enable_biometric_button to true, SdkR.id.sf__use_password_button to false)) {
            val login = host.signIn()
            val controller = Robolectric.buildActivity(CommunitiesWebviewActivity::class.java, shadowOf(login.get()).nextStartedActivity).setup()
            lateinit var prompt: BiometricAuthOptInPrompt
            // Besides reporting whether the prompt shows, this keeps the prompt fragment found, so
            // the click after recreate reaches the new one.
            val showing = {
                (controller.get().supportFragmentManager.findFragmentByTag(BiometricUnlockManager.TAG) as? BiometricAuthOptInPrompt)
                    ?.takeIf { it.dialog?.isShowing == true }?.also { prompt = it } != null
            }
            assertTrue(host.idleUntil(condition = showing))
            // A rotation restores the prompt
            controller.recreate()
            assertTrue(host.idleUntil(condition = showing))
            prompt.requireView().findViewById<Button>(button)!!.performClick()
            assertEquals(answer, sdk.biometricAuthenticationManager.optedIn(sdk.userAccountManager.currentUser!!))
            // A null dialog means the prompt closed after the answer.
            assertTrue(host.idleUntil { prompt.dialog == null })
        }
    }
}
