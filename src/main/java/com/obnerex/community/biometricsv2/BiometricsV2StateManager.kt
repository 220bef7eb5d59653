/*
 * Keeps the biometric verification state in a StateFlow that starts at Waiting. setState publishes
 * a new state, and awaitBiometricSuccess suspends until a finished state is seen. Because a
 * StateFlow always holds its latest value, a wait that begins after success was set returns at
 * once.
 */
package com.obnerex.community.biometricsv2

import com.obnerex.community.app.GlobalServices
import com.obnerex.community.data.Logger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

class BiometricsV2StateManager(val logger: Logger = GlobalServices.logger) {
    private val biometricState = MutableStateFlow<BiometricVerificationState>(BiometricVerificationState.Waiting)

    /**
     * A StateFlow drops a value equal to the current one, so setting the same state twice wakes no
     * waiter.
     */
    suspend fun setState(state: BiometricVerificationState) = biometricState.emit(state)

    /**
     * Suspends until the state changes to one of the finished sub-states
     * ([BiometricVerificationState.Successful], [BiometricVerificationState.Enabled]
     * or [BiometricVerificationState.LoggedIn]).
     */
    suspend fun awaitBiometricSuccess() {
        biometricState.first {
            logger.i("awaitBiometricSuccess current state $it")

            // Waiting is the only state mapped to false, so it alone keeps the wait going.
            when (it) {
                is BiometricVerificationState.Successful -> true
                is BiometricVerificationState.Enabled -> true
                is BiometricVerificationState.LoggedIn -> true
                else -> false
            }
        }
    }
}
