package com.obnerex.community.permissions

import android.Manifest
import com.obnerex.community.l10n.R
import com.obnerex.community.navigation.NavigationPosition
import com.salesforce.obnerex.facade.api.UserPermissionCompat

/**
 * The camera, for a page's capture request or the file chooser's photo option. The login screen
 * has no tabs and passes no navigation position.
 */
class CameraPermission(@Suppress("UNUSED_PARAMETER") navigationPosition: NavigationPosition?) : FacadeUserPermission(
    UserPermissionCompat.CAMERA,
    R.string.camera_permission,
    50001,
    listOf(Manifest.permission.CAMERA),
    R.string.pd_camera_header,
    android.R.drawable.ic_menu_camera,
)
