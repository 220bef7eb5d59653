// Stand-in for the app store's in-app update service: it knows of no newer version unless a test
// sets availableUpdate, and starting the update flow only marks that update as in progress.
package com.obnerex.community.update

import android.app.Activity

object AppStoreUpdateService {

    /** A newer version in the store, out for [stalenessDays] days. */
    data class Update(val stalenessDays: Int, val inProgress: Boolean = false)

    @Volatile
    var availableUpdate: Update? = null

    /** The store's own screen would answer the activity with [requestCode]; none is shown here. */
    @Suppress("UNUSED_PARAMETER")
    fun startUpdateFlowForResult(activity: Activity, requestCode: Int) {
        availableUpdate = availableUpdate?.copy(inProgress = true)
    }
}
