/*
 * Restarts the webview activity by finishing it and removing its task, then starting a new one
 * with the same intent.
 */
package com.obnerex.community.activity

internal class RestartActivity(val activity: CommunitiesWebviewActivity) : Function0<Unit> {
    override fun invoke() {
        activity.finishAndRemoveTask()
        activity.startActivity(activity.intent)
    }
}
