/*
 * Checks that, with v2 off, the main screen asks for the device credential on return instead. Two
 * cases run on one screen: v2 off by its gater flag, then off because the connected app's opt-in
 * setting is gone, even with the flag set back on. In each case no v2 service exists, and a return
 * after 16 minutes starts only the confirm-credential intent under the credentials request code,
 * with no login screen. The result is handed back OK before the next case.
 */
package com.obnerex.community.biometricsv2

import android.app.Activity
import android.app.KeyguardManager
import com.obnerex.community.TestHost
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.biometrics.Biometrics
import com.obnerex.community.featureflags.LibraryFeatureFlagsService
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BiometricsV1Test {
    @get:Rule val host = TestHost()

    @Test
    fun `with v2 off by its flag or its setting the device credential is asked on return instead`() {
        // A secure keyguard is needed before the device credential can be asked for.
        shadowOf(GlobalServices.application.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        val settings = mapOf("ENABLE_BIOMETRIC_LOGIN" to "true", "ENABLE_OPT_IN_BIOMETRIC_LOGIN" to "true")
        val main = host.mainScreen(settings, mapOf("BiometricsV2" to false))
        // Off by the flag, then by the connected app's setting, read again as the main screen does
        for (off in listOf<() -> Unit>({}, {
            host.server.customAttributes.remove("ENABLE_OPT_IN_BIOMETRIC_LOGIN")
            // Settings are fetched again with the user's client after the server drops the
            // setting, so the flag turned on next cannot enable v2.
            GlobalServices.connectedAppSettings.retrieveNetworkSettings(GlobalServices.userManager.restClient)
            LibraryFeatureFlagsService.updateGaterFlags(mapOf("BiometricsV2" to JsonPrimitive(true)))
        })) {
            off()
            assertNull(CommunitiesBiometricsService.getInstance(main.get()))
            host.returnAfter(main, 16)
            // Drains every started-for-result intent; single fails unless exactly one carries the
            // credentials request code.
            val started = generateSequence { shadowOf(main.get()).nextStartedActivityForResult }.toList()
            val check = started.single { it.requestCode == Biometrics.DEVICE_CREDENTIALS_REQUEST_CODE }
            assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, check.intent.action)
            // The login screen of v2 is not shown
            assertTrue(generateSequence { shadowOf(main.get()).nextStartedActivity }.none { it.component != null })
            // Returns RESULT_OK for the credential check, so the screen has its answer before the
            // next case.
            shadowOf(main.get()).receiveResult(check.intent, Activity.RESULT_OK, null)
            host.idleUntil(500) { false }
        }
    }
}
