package com.obnerex.community.app

import android.content.Context
import android.util.Log
import com.obnerex.community.data.Logger
import com.salesforce.androidsdk.app.SalesforceSDKManager
import java.io.File
import java.time.Instant
import java.time.LocalDate

/**
 * Writes each log line to logcat and to a file per day in the app's log folder, where the feedback
 * upload reads them.
 */
class FolderLogger(context: Context, @Suppress("UNUSED_PARAMETER") sdkManager: SalesforceSDKManager) : Logger {

    /**
     * The path is resolved once; the folder is created again at each write, so a deleted folder
     * comes back.
     */
    private val folder = logFolder(context)

    override fun i(message: String, throwable: Throwable?) = write(Log.INFO, "I", message, throwable)

    override fun w(message: String, throwable: Throwable?) = write(Log.WARN, "W", message, throwable)

    override fun e(message: String, throwable: Throwable?) = write(Log.ERROR, "E", message, throwable)

    /**
     * Synchronized, so lines from several threads never interleave within a file.
     */
    @Synchronized
    private fun write(priority: Int, level: String, message: String, throwable: Throwable?) {
        // The stack trace follows the message on the next lines, in logcat and in the file alike.
        val text = throwable?.let { "$message\n${it.stackTraceToString()}" } ?: message
        Log.println(priority, TAG, text)
        // A log line that can't be stored is dropped rather than failing the caller.
        runCatching {
            folder.mkdirs()
            // There is one file per local date, but the timestamp in each line is the UTC instant.
            File(folder, "${LocalDate.now()}.log").appendText("${Instant.now()} $level $text\n")
        }
    }

    companion object {
        private const val TAG = "Community"

        /** The folder the log files are kept in. */
        fun logFolder(context: Context) = File(context.filesDir, "logs")
    }
}
