package com.obnerex.community.permissions

import android.Manifest
import com.obnerex.community.l10n.R
import com.salesforce.obnerex.facade.api.UserPermissionCompat

/**
 * Use of the device biometrics; Android grants it at install time, so no dialog is shown.
 */
class BiometricsPermission : BaseStandardPermission() {
    override val displayName: Int = R.string.biometrics_permission

    /**
     * Android grants it at install time, so needsGrant is normally false.
     */
    override fun name(): List<String> = listOf(Manifest.permission.USE_BIOMETRIC)

    override fun code() = 50003

    /**
     * No configuration type, so buildDisclosureInfo never gives a disclosure for it.
     */
    override fun facadeType(): UserPermissionCompat? = null
}
