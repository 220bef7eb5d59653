package com.obnerex.community.update

import android.app.Activity
import com.obnerex.community.R
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.navigation.AppUpdateConfig

/**
 * Offers the app store's newer version when the site turns updates on, once the version has been
 * out for the site's grace period (in days).
 */
class VersionUpdateManager(
    private val appUpdateConfig: AppUpdateConfig?,
    private val alertDialogHandler: AlertDialogHandler,
    private val appStore: AppStoreUpdateService,
) {

    fun checkForUpdate(activity: Activity) {
        if (appUpdateConfig?.enableAppUpdate != true) return
        val update = appStore.availableUpdate ?: return
        if (update.stalenessDays < (appUpdateConfig.gracePeriod ?: 0)) return
        GlobalServices.logger.i("An app update is available for ${update.stalenessDays} days. Offering it.")
        alertDialogHandler.show(
            activity,
            DialogData(
                title = activity.getString(R.string.app_update_title),
                message = activity.getString(R.string.app_update_message, activity.getString(R.string.app_name)),
                positiveButtonText = activity.getString(R.string.app_update_now),
                negativeButtonText = activity.getString(R.string.app_update_later),
            ),
            positiveButtonClick = { _, _ -> appStore.startUpdateFlowForResult(activity, UPDATE_REQUEST_CODE) },
        )
    }

    /**
     * An update the user started and left is taken up again where the store left it.
     */
    fun resumeOngoingUpdate(activity: Activity) {
        if (appStore.availableUpdate?.inProgress == true) {
            GlobalServices.logger.i("Resuming the app update in progress")
            appStore.startUpdateFlowForResult(activity, UPDATE_REQUEST_CODE)
        }
    }

    /**
     * The store's answer to the update flow; a cancelled or failed update is offered again.
     */
    fun onActivityResult(activity: Activity, resultCode: Int) {
        if (resultCode == Activity.RESULT_OK) {
            GlobalServices.logger.i("The app update was accepted")
        } else {
            GlobalServices.logger.w("The app update did not complete: $resultCode")
            checkForUpdate(activity)
        }
    }

    companion object {
        /** The activity hands the store's result back with this code. */
        const val UPDATE_REQUEST_CODE = 67892
    }
}
