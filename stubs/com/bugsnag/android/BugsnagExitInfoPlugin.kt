// Stand-in for the crash reporter's exit-info plugin (no version is served): reports why the previous process ended.
package com.bugsnag.android

import android.app.ActivityManager
import android.os.Build

/**
 * Adds the last recorded exit of the app's process (reason, status, importance, memory) to the
 * metadata of every event of this run.
 */
class BugsnagExitInfoPlugin : Plugin {
    private var client: Client? = null

    override fun load(client: Client) {
        this.client = client
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        val context = client.appContext
        val manager = context.getSystemService(ActivityManager::class.java) ?: return
        val info = manager.getHistoricalProcessExitReasons(context.packageName, 0, 1).firstOrNull() ?: return
        client.addMetadata(
            SECTION,
            mapOf(
                "reason" to info.reason,
                "description" to info.description,
                "status" to info.status,
                "importance" to info.importance,
                "timestamp" to info.timestamp,
                "pss" to info.pss,
                "rss" to info.rss,
            ),
        )
    }

    override fun unload() {
        client?.clearMetadata(SECTION)
        client = null
    }

    private companion object {
        const val SECTION = "exitInfo"
    }
}
