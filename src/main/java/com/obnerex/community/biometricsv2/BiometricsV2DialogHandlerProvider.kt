/*
 * Picks the enrollment dialog handler. It returns the real CommunitiesBiometricsV2DialogHandler
 * only when the V2 flag is on and the user manager reports AuthState.IsLoggedIn, and a
 * NoOpBiometricsV2DialogHandler otherwise. The flag and user manager default to global values but
 * can be passed in.
 */
package com.obnerex.community.biometricsv2

import android.content.Context
import com.obnerex.community.activity.login.ShowLoginActivityObserver
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.model.AuthState
import com.obnerex.community.service.UserManager

object BiometricsV2DialogHandlerProvider {
    fun getInstance(context: Context, communitiesBiometricsService: CommunitiesBiometricsService?,
                    isBiometricsV2Enabled: Boolean = ShowLoginActivityObserver.isBiometricsV2Enabled(),
                    userManager: UserManager = GlobalServices.userManager): BiometricsV2DialogHandler =
        if (isBiometricsV2Enabled && userManager.authState == AuthState.IsLoggedIn)
            CommunitiesBiometricsV2DialogHandler(context, communitiesBiometricsService)
        else NoOpBiometricsV2DialogHandler()
}
