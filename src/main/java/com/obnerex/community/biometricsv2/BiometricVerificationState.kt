package com.obnerex.community.biometricsv2

/**
 * Responsible for indicating the state of biometrics at all times. A few important facts to understand
 * how this works are the following:
 *
 * 1. [Waiting] indicates nothing interesting has happened yet. This is the default state and
 * essentially read as we're waiting for biometrics to happen. This could be that an enrollment dialog has shown
 * or biometrics validation has begun.
 *
 * 2. [Successful] indicates biometrics has been validated. Set this state when biometrics has
 * finished processing.
 *
 * 3. [Enabled] indicates that the user was already enabled. In this case, the user is already
 * enabled and we don't show the enrollment dialog.
 */
sealed class BiometricVerificationState {
    /**
     * Indicating that we've just started. This essentially means that we're waiting on
     * biometrics.
     */
    object Waiting : BiometricVerificationState()

    /**
     * This indicates that biometrics has successfully validated or been enabled via the enrollment dialog
     */
    object Successful : BiometricVerificationState()

    /**
     * Indicates that biometrics has already been enabled by the user and we don't need
     * to collect additional information.
     */
    object Enabled : BiometricVerificationState()

    /**
     * Indicates that biometrics has already been enabled by the user at login.
     */
    object LoggedIn : BiometricVerificationState()
}
