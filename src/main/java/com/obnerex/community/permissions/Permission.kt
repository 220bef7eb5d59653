package com.obnerex.community.permissions

import android.app.Activity
import android.content.Context
import androidx.annotation.StringRes
import androidx.fragment.app.FragmentActivity
import com.obnerex.community.prominentdisclosures.DisclosureInfo
import com.salesforce.obnerex.facade.api.UserPermissionCompat

/**
 * A runtime permission of the app: the Android permissions it stands for, the request code its
 * result comes back with, the disclosure shown before asking and what each outcome does.
 */
interface Permission {
    @get:StringRes
    val displayName: Int

    /**
     * Android permission names; for needsGrant to be false, all of them must be granted.
     */
    fun name(): List<String>

    /**
     * The activity's onRequestPermissionsResult hands the answer to the permission with this code,
     * so each permission needs its own.
     */
    fun code(): Int

    /**
     * The app configuration's user permission this one answers to, or null when it has none.
     */
    fun facadeType(): UserPermissionCompat?

    /**
     * Empty when no disclosure is to be shown before asking.
     */
    fun buildDisclosureInfo(context: Context): List<DisclosureInfo>

    /**
     * The manager checks this before asking and again after the dialog, where it decides the
     * result.
     */
    fun needsGrant(context: Context): Boolean

    /**
     * [isDialog] is true when the grant came from the Android dialog, false when it already existed.
     */
    fun onAllPermissionsGranted(isDialog: Boolean)

    fun onShouldShowRequestPermissionRationale()

    fun onPermissionDenied(isDialog: Boolean, activity: Activity)

    /**
     * The user put the request off on the disclosure ("ask me later").
     */
    fun skipPermission(activity: FragmentActivity)
}
