/*
 * Shows a full-screen error dialog over the webview activity, offering a logout button and,
 * optionally, a reload button. showAlertOnError starts display on the activity's coroutine scope.
 * display switches to the main thread, records a marker, sizes the dialog root to the window's
 * visible frame, then wires both buttons. Each button starts its work in a coroutine and dismisses
 * the dialog at once, without waiting for that work to finish.
 */
package com.obnerex.community.webview

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.appcompat.app.AlertDialog

import com.obnerex.community.R
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.marker.CommunityLogoutReason
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.salesforce.androidsdk.auth.OAuth2

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Calls to mark go to the global marker scope through delegation.
 */
class InternalServerErrorAlert (val activity: CommunitiesWebviewActivity): MarkerScope<GlobalMarker> by GlobalServices.markerScope {

    /**
     * A null code becomes -1, the same as the default, and is reported as the logout error code.
     */
    fun showAlertOnError(code: Int? = -1) {
        activity.launch {
            display(code ?: -1)
        }
    }

    /**
     * showReload defaults to false, so alerts raised through showAlertOnError never show the
     * reload button.
     */
    suspend fun display(code: Int, showReload: Boolean = false) =
         withContext(Dispatchers.Main) {
           mark (GlobalMarker.InternalServerErrorAlertDisplayed)
            val displayRectangle = Rect()
            val window = activity.window
            // The visible frame is the window area left uncovered by system decorations, and its
            // size is copied onto the dialog root below.
            window.decorView.getWindowVisibleDisplayFrame(displayRectangle)
            val dialog = AlertDialog.Builder(
                activity,
                R.style.Community_Safe_AlertDialogFullScreen
            ).apply {
                setView(R.layout.internal_server_error_alert)
            }.show()
            // Stretch the alert to cover the visible display frame
            val errorRoot = dialog.findViewById<ViewGroup>(R.id.ise_alert_root)
            errorRoot?.apply {
                val params = layoutParams
                params.height = displayRectangle.height()
                params.width = displayRectangle.width()
                layoutParams = params
            }

            dialog.findViewById<Button>(R.id.ise_alert_reload_button)?.apply {
                setOnClickListener {
                    // Refresh and reload run in order inside one coroutine, so the reload starts
                    // only after refresh returns.
                    activity.launch {
                        mark(GlobalMarker.SessionRefreshMayStart, block = { sessionRefreshRequired = true })
                        GlobalServices.userManager.refresh()
                        activity.reloadCommunity()
                    }
                    dialog.dismiss()
                }

                // GONE rather than INVISIBLE, so the hidden button takes no layout space.
                visibility = when(showReload) {
                    true -> View.VISIBLE
                    false -> View.GONE
                }
            }

            dialog.findViewById<Button>(R.id.ise_alert_logout_button)?.setOnClickListener {
                activity.launch {
                    GlobalServices.userManager.logout(
                        activity,
                        true,
                        CommunityLogoutReason(OAuth2.LogoutReason.USER_LOGOUT, errorCode = code, errorReason = "InternalServerError")
                    )
                }
                dialog.dismiss()
            }
         }
}
