/*
 * Sets an anchored snackbar's text to a localized message chosen from the connection-test error
 * carried by the stage.
 */
package com.obnerex.community.activity

import com.obnerex.community.l10n.R
import com.obnerex.community.splash.AnchoredSnackbar
import com.obnerex.community.splash.Stage
import com.obnerex.community.testurl.TestConnectionResult

internal class SnackbarErrorTextUpdate(val anchoredBar: AnchoredSnackbar, val stage: Stage) :
  Function0<Unit> {
  // Picks the snackbar message for the failed connection test
  override fun invoke() {
    // The cast throws ClassCastException for any stage other than Stage.Error.TestConnectionError.
    anchoredBar.updateText(
      when ((stage as Stage.Error.TestConnectionError).error) {
        // Only the two certificate errors get their own text; the remaining errors share one
        // generic message.
        TestConnectionResult.Error.CertificateChainIncomplete ->
          R.string.playground_validation_error_cert_chain
        TestConnectionResult.Error.CertificateInvalid ->
          R.string.playground_validation_error_cert_invalid
        is TestConnectionResult.Error.HttpError,
        TestConnectionResult.Error.UnknownHost,
        is TestConnectionResult.Error.NotConnectable -> R.string.ux_problem_community_not_loaded
      }
    )
  }
}
