package com.obnerex.community.feedback

import java.io.File

/**
 * Reads the log lines that the app's logger keeps in its folder on the device.
 */
class CommunityLocalLogConsumer(private val logFolder: File) {

    /**
     * All log files of the folder, oldest first, as one text; when it is longer than limit, only
     * the newest limit characters are kept.
     */
    fun consumeUnified(limit: Int): String =
        logFolder.listFiles { file -> file.isFile }.orEmpty()
            .sortedWith(compareBy({ it.lastModified() }, { it.name }))
            .joinToString("") { it.readText() }
            .takeLast(limit)
}
