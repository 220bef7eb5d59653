package com.obnerex.community.update

import com.obnerex.community.navigation.AppUpdateConfig

interface VersionUpdateService {
    /**
     * A manager for the update settings the site sent with its navigation JSON; null settings
     * leave updates off.
     */
    fun createVersionUpdateManager(appUpdateConfig: AppUpdateConfig?): VersionUpdateManager =
        VersionUpdateManager(appUpdateConfig, AlertDialogHandlerImpl(), AppStoreUpdateService)
}
