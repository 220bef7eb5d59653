/*
 * Keeps login-screen state: whether a login bar shows, and whether the user has accepted
 * biometrics v2 enrollment. The factory decides once, at creation, whether the model gets a
 * repository backed by the application's global data. Without one, the enrollment check answers
 * false.
 */
package com.obnerex.community.activity.model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.Companion.APPLICATION_KEY
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.obnerex.community.activity.login.ShowLoginActivityObserver
import com.obnerex.community.app.CommunitiesApp
import com.obnerex.community.biometricsv2.BiometricsV2Repository
import com.obnerex.community.datastore.globalData
import com.obnerex.community.proto.GlobalData

import kotlinx.coroutines.flow.first

class LoginViewModel(
    private val biometricsV2Repository: BiometricsV2Repository?,
) : ViewModel() {
    val shouldShowLoginBar = MutableLiveData(false)

    internal fun setShouldShowLoginBar(shouldShow: Boolean) {
        // postValue hands the value to the main thread later, so reading shouldShowLoginBar right
        // after this call can still return the old value.
        shouldShowLoginBar.postValue(shouldShow)
    }

    suspend fun isEnrolledInBiometricsV2(): Boolean {
        // first() suspends until the repository's flow emits one status. A null repository yields
        // null here, which never equals ACCEPTED, so the result is false.
        val biometricsV2EnrollmentStatus =
            biometricsV2Repository?.biometricsV2EnrollmentStatus()?.first()
        return biometricsV2EnrollmentStatus == GlobalData.BiometricsV2EnrollmentStatus.ACCEPTED
    }

    companion object {
        val factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // The feature check runs only when the factory creates a model, so an existing
                // model keeps whatever repository it was given.
                if (ShowLoginActivityObserver.isBiometricsV2Enabled()) {
                    LoginViewModel(
                        BiometricsV2Repository(
                            (this[APPLICATION_KEY] as CommunitiesApp).globalData,
                        ),
                    )
                } else {
                    LoginViewModel(null)
                }
            }
        }
    }
}
