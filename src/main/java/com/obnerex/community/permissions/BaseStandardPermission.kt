/*
 * Gives every standard permission its shared behaviour: the grant check over all of its Android
 * permission names, at most one disclosure gated by the configuration, and outcome handlers that
 * log and end the disclosure manager's current request. Subclasses supply only displayName,
 * name(), code() and facadeType().
 */
package com.obnerex.community.permissions

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.l10n.R
import com.obnerex.community.prominentdisclosures.DisclosureInfo
import com.obnerex.community.prominentdisclosures.DisclosureInfoImpl
import com.obnerex.community.prominentdisclosures.DisclosureSource
import java.util.EnumSet

/**
 * A permission made of standard Android runtime permissions. Its disclosure comes from the app
 * configuration: one is shown only when the configuration lists [facadeType]. Every outcome is
 * reported to the disclosure manager, which then moves on to the next queued request.
 */
abstract class BaseStandardPermission(
    @StringRes private val disclosureHeader: Int = 0,
    @DrawableRes private val disclosureImage: Int = android.R.drawable.ic_secure,
) : Permission {

    /**
     * True as soon as any one name is not granted. With camera granted but microphone not, this
     * gives true. An empty name list gives false, so such a permission never needs a grant.
     */
    override fun needsGrant(context: Context): Boolean = name().any {
        ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
    }

    /**
     * A null facadeType and a type missing from the configuration both give an empty list, and the
     * manager then asks Android directly.
     */
    override fun buildDisclosureInfo(context: Context): List<DisclosureInfo> {
        val type = facadeType() ?: return emptyList()
        if (!inFacade(type)) return emptyList()
        // The usage text is the default one, filled in with the app name. The header and image
        // come from the constructor.
        return listOf(
            DisclosureInfoImpl(
                this,
                EnumSet.of(DisclosureSource.FACADE),
                disclosureHeader,
                listOf(context.getString(R.string.pd_usage_default, context.getString(R.string.sanitized_app_name))),
                disclosureImage
            )
        )
    }

    /**
     * isDialog is ignored here. A grant that already existed and one from the dialog both end the
     * request as granted.
     */
    override fun onAllPermissionsGranted(isDialog: Boolean) {
        GlobalServices.prominentDisclosureManager.onPermissionFinished(this, granted = true)
    }

    /**
     * Only logs. The request stays current until another outcome, or the manager's resume or
     * destroy handling, ends it.
     */
    override fun onShouldShowRequestPermissionRationale() {
        GlobalServices.logger.i("Rationale for ${name()} should be shown.")
    }

    /**
     * Reporting granted = false runs the request's callback and lets the manager go on to the next
     * queued permission.
     */
    override fun onPermissionDenied(isDialog: Boolean, activity: Activity) {
        GlobalServices.logger.i("${name()} denied.")
        GlobalServices.prominentDisclosureManager.onPermissionFinished(this, granted = false)
    }

    /**
     * The manager gets the same outcome as for a denial; only the log line differs.
     */
    override fun skipPermission(activity: FragmentActivity) {
        GlobalServices.logger.i("${name()} put off until later.")
        GlobalServices.prominentDisclosureManager.onPermissionFinished(this, granted = false)
    }
}
