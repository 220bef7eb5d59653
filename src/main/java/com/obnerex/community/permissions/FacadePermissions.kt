/*
 * Builds the permissions switched on by the app configuration's user permissions. Each
 * get…IfPresentInFacade function returns a FacadeUserPermission when its present rule holds, and a
 * NoOpPermission otherwise. Callers therefore always hold a Permission and can call needsGrant
 * without null checks. A NoOpPermission answers false there because it names no Android
 * permission.
 */
package com.obnerex.community.permissions

import android.Manifest
import android.os.Build
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.l10n.R
import com.obnerex.community.marketingcloud.MarketingCloudManager
import com.salesforce.obnerex.facade.api.UserPermissionCompat

/**
 * A permission the app configuration lists under its user permissions.
 */
open class FacadeUserPermission(
    private val type: UserPermissionCompat,
    override val displayName: Int,
    private val code: Int,
    private val names: List<String>,
    header: Int,
    image: Int,
) : BaseStandardPermission(header, image) {
    /**
     * name, code and facadeType return the constructor values. facadeType is never null here, so
     * buildDisclosureInfo goes on to check the configuration.
     */
    override fun name() = names

    override fun code() = code

    override fun facadeType(): UserPermissionCompat? = type
}

/**
 * Looked up on every call. The present default is decided when a permission is built, and
 * buildDisclosureInfo checks again when its disclosure is due. For example, when location is
 * present only because Marketing Cloud enabled it, the permission is built, but inFacade(LOCATION)
 * is false. It then shows no disclosure and is asked for directly.
 */
internal fun inFacade(type: UserPermissionCompat) = type in GlobalServices.facade.userPermissions

/** The permission when [present] (by default: when the app configuration lists [type]), else none. */
private fun facadeUserPermission(
    type: UserPermissionCompat,
    displayName: Int,
    code: Int,
    names: List<String>,
    header: Int,
    image: Int,
    present: Boolean = inFacade(type),
): Permission = if (present) FacadeUserPermission(type, displayName, code, names, header, image) else NoOpPermission()

/**
 * Fine and coarse location together. Marketing Cloud geofences need it even when the app
 * configuration does not list it.
 */
fun getUnifiedLocationPermissionIfPresentInFacade(isMarketingCloudLocationEnabled: Boolean): Permission =
    facadeUserPermission(
        UserPermissionCompat.LOCATION,
        R.string.location_permission,
        MarketingCloudManager.REQUEST_LOCATION_PERMISSIONS,
        listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
        R.string.pd_location_header,
        android.R.drawable.ic_menu_mylocation,
        present = inFacade(UserPermissionCompat.LOCATION) || isMarketingCloudLocationEnabled,
    )

/**
 * Background location exists as its own permission from Android 10 on.
 */
fun getBackgroundLocationPermissionIfPresentInFacade(isMarketingCloudLocationEnabled: Boolean): Permission =
    facadeUserPermission(
        UserPermissionCompat.BACKGROUND_LOCATION,
        R.string.background_location_permission,
        50005,
        listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
        R.string.pd_background_location_header,
        android.R.drawable.ic_menu_mylocation,
        present = (inFacade(UserPermissionCompat.BACKGROUND_LOCATION) || isMarketingCloudLocationEnabled) &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q,
    )

/**
 * A listed CALENDAR type gives one permission covering read and write. needsGrant is true if
 * either of the two is missing.
 */
fun getCalendarPermissionIfPresentInFacade(): Permission =
    facadeUserPermission(
        UserPermissionCompat.CALENDAR,
        R.string.calendar_permission,
        50006,
        listOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR),
        R.string.pd_calendar_header,
        android.R.drawable.ic_menu_my_calendar,
    )

/**
 * Asks for read access to contacts only. Without CONTACTS in the configuration this returns a
 * NoOpPermission.
 */
fun getContactsPermissionIfPresentInFacade(): Permission =
    facadeUserPermission(
        UserPermissionCompat.CONTACTS,
        R.string.contacts_permission,
        50007,
        listOf(Manifest.permission.READ_CONTACTS),
        R.string.pd_contacts_header,
        android.R.drawable.ic_menu_call,
    )
