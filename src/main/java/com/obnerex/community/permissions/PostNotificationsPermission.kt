/*
 * Connects the POST_NOTIFICATIONS runtime permission to the permission flow and turns each outcome
 * into a MainViewModel call. A grant shows or records the granted state and then enables Marketing
 * Cloud push. A rationale request, a denial or a skip each lead to their own view-model screen.
 * Denial handling and disclosure content both defer to PostNotificationConnectedAppSetting, so an
 * admin setting can suppress the denied UI and empty the disclosure list.
 */
package com.obnerex.community.permissions

import android.Manifest
import android.app.Activity
import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.activity.model.MainViewModel
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.l10n.R
import com.obnerex.community.prominentdisclosures.DisclosureInfo
import com.salesforce.obnerex.facade.api.UserPermissionCompat
import kotlinx.coroutines.launch

class PostNotificationsPermission(private val viewModel: MainViewModel) :
    BaseStandardPermission(), RequestablePermission {

    override val displayName: Int = R.string.push_notification_permission

    override fun name(): List<String> {
        return listOf(Manifest.permission.POST_NOTIFICATIONS)
    }

    private val connectedSetting =
        PostNotificationConnectedAppSetting()

    /**
     * isDialog separates a grant made just now through the system dialog, which shows the granted
     * UI, from one already in place; push is enabled in both cases.
     */
    override fun onAllPermissionsGranted(isDialog: Boolean) {
        super.onAllPermissionsGranted(isDialog)
        if (isDialog) {
            GlobalServices.logger.i(
                "${Manifest.permission.POST_NOTIFICATIONS} granted. Push notifications should be visible."
            )
            viewModel.showPostNotificationsGrantedUi()
        } else {
            viewModel.alreadyGrantedPostNotifications()
            GlobalServices.logger.i("${Manifest.permission.POST_NOTIFICATIONS} is already granted.")
        }
        viewModel.enableMarketingCloudPush()
    }

    override fun onShouldShowRequestPermissionRationale() {
        GlobalServices.logger.i(
            "Rationale for ${Manifest.permission.POST_NOTIFICATIONS} " +
                "should be shown."
        )
        viewModel.showPostNotificationsRationale()
    }

    override fun onPermissionDenied(isDialog: Boolean, activity: Activity) {
        // When the connected-app setting disables post notifications, the base denial handling and
        // the denied UI are skipped and only a log line is written.
        if (!connectedSetting.postNotificationDisabled()) {
            super.onPermissionDenied(isDialog, activity)
            GlobalServices.logger.i(
                "${Manifest.permission.POST_NOTIFICATIONS} denied. Push notifications will not be visible. The " +
                    "user will need to manually enable notifications in app info."
            )
            viewModel.showPostNotificationsDeniedUi()
        } else {
            GlobalServices.logger.i("Post notifications are disabled through connected settings")
        }
    }

    /**
     * Skipping the permission reuses the denied UI, so the user sees the same screen as after a
     * denial.
     */
    override fun skipPermission(activity: FragmentActivity) {
        super.skipPermission(activity)
        viewModel.showPostNotificationsDeniedUi()
    }

    override fun buildDisclosureInfo(context: Context) =
        connectedSetting.getDisclosureInfo(context, this)

    /**
     * The activity must be a CommunitiesWebviewActivity, or the cast throws ClassCastException.
     * The grant state is computed inside the launched block as the inverse of needsGrant, then
     * passed along with the push, Marketing Cloud and disclosure services.
     */
    override fun requestPermission(activity: Activity) {
        val communitiesActivity = activity as CommunitiesWebviewActivity
        communitiesActivity.launch {
            communitiesActivity.enablePostNotificationForGuest(
                isPermissionGranted = !this@PostNotificationsPermission.needsGrant(communitiesActivity),
                GlobalServices.facade.marketingCloudPushes,
                GlobalServices.marketingCloudManager,
                GlobalServices.prominentDisclosureManager
            )
        }
    }

    override fun code() = 50000

    override fun facadeType(): UserPermissionCompat? =
        null
}
