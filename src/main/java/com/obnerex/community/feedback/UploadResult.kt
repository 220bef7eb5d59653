package com.obnerex.community.feedback

/**
 * The outcome of a log upload. Ok carries the link under which the uploaded logs are found; Error
 * a failed request or a refused upload; ParseError an answer that could not be read.
 */
sealed class UploadResult {
    data class Ok(val diagnosticLink: String) : UploadResult()
    /**
     * reason is null when the caught exception carried no message.
     */
    data class Error(val reason: String?) : UploadResult()
    data class ParseError(val reason: String) : UploadResult()
}
