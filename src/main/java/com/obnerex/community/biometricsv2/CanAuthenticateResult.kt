package com.obnerex.community.biometricsv2

import com.salesforce.nimbus.plugin.biometricsservice.BiometricsServiceFailure

/**
 * What BiometricManager.canAuthenticate answered for the authenticators the service asks for;
 * a failure carries the failure the page is told.
 */
sealed class CanAuthenticateResult {
    /**
     * Success carries no failure.
     */
    object Success : CanAuthenticateResult()

    /**
     * Sealed, so a when over the result must handle both kinds of failure.
     */
    sealed class Failure(val biometricsServiceFailure: BiometricsServiceFailure) : CanAuthenticateResult() {
        class HardwareError(failure: BiometricsServiceFailure) : Failure(failure)
        class NotConfigured(failure: BiometricsServiceFailure) : Failure(failure)
    }
}
