// Stand-in for the bridge library's native service platform: enablement checks, task logging and
// a logger that plugins can hand in.
package com.salesforce.nimbus.platform

import android.util.Log

enum class NimbusLogLevel(val priority: Int) { INFO(Log.INFO), ERROR(Log.ERROR) }

interface NimbusLogger {
    fun log(level: NimbusLogLevel, tag: String, message: String)
}

class EnablementCheckResult(val enabled: Boolean, val error: String? = null)

interface NimbusNativeService {
    val pluginId: String
    val pluginVersion: String
    var loggerDelegate: NimbusLogger?
    /** Asked with the task context before each task; no check means enabled. */
    var enablementCheck: ((Map<String, Any>, (EnablementCheckResult) -> Unit) -> Unit)?
    var permissionCheck: ((Array<String>, String, () -> Unit) -> Unit)?
}

fun NimbusNativeService.log(taskName: String, message: String, level: NimbusLogLevel) {
    val tag = "$pluginId/$pluginVersion"
    loggerDelegate?.log(level, tag, "$taskName: $message") ?: Log.println(level.priority, tag, "$taskName: $message")
}

fun NimbusNativeService.nimbusTaskStarted(taskName: String) = log(taskName, "started", NimbusLogLevel.INFO)

fun NimbusNativeService.nimbusTaskEnded(taskName: String, result: Any?, failure: Any?) =
    if (failure == null) {
        log(taskName, "ended: ${result ?: "ok"}", NimbusLogLevel.INFO)
    } else {
        log(taskName, "failed: $failure", NimbusLogLevel.ERROR)
    }

/** Runs the enablement check; a check that does not answer at once leaves the service enabled. */
fun NimbusNativeService.serviceIsEnabled(context: Map<String, Any>): EnablementCheckResult {
    var result = EnablementCheckResult(true)
    enablementCheck?.invoke(context) { result = it }
    return result
}
