package com.obnerex.community.activity.model

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.Companion.APPLICATION_KEY
import androidx.lifecycle.liveData
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.mobilecommunities.facade.extensions.isPlayground
import com.obnerex.community.activity.login.ShowLoginActivityObserver
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.biometricsv2.BiometricsV2Repository
import com.obnerex.community.datastore.globalData
import com.obnerex.community.livedata.Event
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marketingcloud.MarketingCloudKey
import com.obnerex.community.model.AuthState
import com.obnerex.community.navigation.NativeNavigation
import com.obnerex.community.proto.GlobalData
import com.obnerex.community.service.AppServices
import com.obnerex.community.update.VersionUpdateManager
import com.obnerex.community.webview.WebkitManager
import com.salesforce.androidsdk.util.AuthConfigUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The main screen's state: splash or content, the site's auth configuration, the FAB, the app
 * update and notification permission steps, and the biometrics v2 enrolment offer.
 */
class MainViewModel(
    private val biometricsV2Repository: BiometricsV2Repository?,
) : ViewModel() {

    /** True once the splash is gone; the URL overrides close the screen behind login until then. */
    val shouldShowContent = MutableLiveData(false)

    /**
     * Every set also updates shouldShowContent, and postValue ends in setValue, so both stay in
     * step. The initial Splash is set without calling setValue, which is why shouldShowContent
     * starts as false on its own.
     */
    val experience: MutableLiveData<Experience> = object : MutableLiveData<Experience>(Experience.Splash) {
        override fun setValue(value: Experience) {
            super.setValue(value)
            shouldShowContent.value = value == Experience.SplashDismissed
        }
    }

    /**
     * Null means no invalid version has been found.
     */
    val invalidWebkitVersion = MutableLiveData<WebkitManager.Version.Invalid?>()

    val checkForBiometrics = MutableLiveData(BiometricsState.Gone)

    /**
     * No initial value, so observers get nothing until the first set.
     */
    val isTabAuthenticated = MutableLiveData<Boolean>()

    /**
     * Read from the updater on every access, so it always follows the current site.
     */
    val authConfig: StateFlow<AuthConfigUtil.MyDomainAuthConfig?> get() = GlobalServices.authConfigUpdater.authConfig

    /**
     * Each click is wrapped in an Event, so it is handled once even when the observer attaches
     * again.
     */
    private val fabButtonClicks = MutableLiveData<Event<Boolean>>()
    val fabButtonClick: LiveData<Event<Boolean>> get() = fabButtonClicks

    /** The FAB sends the logs to the page; playground builds show it. */
    val shouldShowFabButton: Boolean get() = GlobalServices.facade.isPlayground()

    /**
     * Read on every access for the facade's current app id.
     */
    val isMarketingCloudLocationEnabled: Boolean
        get() = GlobalServices.marketingCloudManager.isLocationEnabled(MarketingCloudKey(GlobalServices.facade.appId))

    /**
     * Any value only signals a check. A new observer gets the last value again, as with any
     * LiveData.
     */
    val checkForUpdate = MutableLiveData<Unit>()
    val needsToResumeOngoingUpdate = MutableLiveData<Boolean>()
    val postNotificationsUiAction = MutableLiveData<PermissionUiAction>()

    /**
     * The preload check fetches the active site's auth configuration, which decides how sign-in
     * URLs are handled. It runs once, when first observed.
     */
    private val preloadCheck: LiveData<Boolean> = liveData<Boolean> {
        // The fetch runs on the IO dispatcher, off the main thread.
        val config = withContext(Dispatchers.IO) { GlobalServices.authConfigUpdater.update() }
        // Only a failure is marked.
        if (config == null) GlobalServices.markerScope.mark(GlobalMarker.PreloadCheckFailed)
        // The builder keeps its result, so later observers get the same value without a new fetch.
        // A run cancelled while unobserved starts again.
        emit(config != null)
    }

    fun isPreloadCheckSuccessful(): LiveData<Boolean> = preloadCheck

    fun onFabButtonClick() {
        // A new Event each time, so every click is delivered once.
        fabButtonClicks.value = Event(true)
    }

    fun checkForAppUpdate() {
        checkForUpdate.value = Unit
    }

    /** The manager resumes an update only when the store reports one in progress. */
    fun checkForAppUpdateResumption(manager: VersionUpdateManager) {
        needsToResumeOngoingUpdate.value = true
    }

    /** The update settings come with the native navigation JSON the first page bootstrapped with. */
    fun getAppVersionUpdateManager(bootstrapJson: String?): VersionUpdateManager =
        AppServices.createVersionUpdateManager(NativeNavigation.parse(bootstrapJson)?.appUpdateConfig)

    fun showPostNotificationsRationale() {
        postNotificationsUiAction.value = PermissionUiAction.ShowRationale
    }

    fun showPostNotificationsGrantedUi() {
        postNotificationsUiAction.value = PermissionUiAction.Granted
    }

    fun alreadyGrantedPostNotifications() {
        postNotificationsUiAction.value = PermissionUiAction.Granted
    }

    fun showPostNotificationsDeniedUi() {
        postNotificationsUiAction.value = PermissionUiAction.Denied
    }

    fun enableMarketingCloudPush() {
        GlobalServices.marketingCloudManager.enablePush(true)
    }

    /**
     * Offered right after sign-in to a user not enrolled yet, until declined; the count of
     * declines starts again with each app upgrade.
     */
    suspend fun shouldShowBiometricsV2EnrollmentDialog(comingFromLoginActivity: Boolean): Boolean {
        // No repository means biometrics v2 is off, so the dialog is never offered.
        val repository = biometricsV2Repository ?: return false
        // The && chain stops before reading the store when the user did not come from login or is
        // not signed in.
        return comingFromLoginActivity &&
            GlobalServices.userManager.authState == AuthState.IsLoggedIn &&
            repository.biometricsV2EnrollmentStatus().first() != GlobalData.BiometricsV2EnrollmentStatus.ACCEPTED &&
            repository.biometricsV2EnrollmentDialogShowCount().first() < MAX_ENROLLMENT_DIALOG_DECLINES
    }

    fun incrementBiometricsV2EnrollmentCounter() {
        // The write runs in viewModelScope, so it is dropped if the model is cleared before it
        // finishes.
        viewModelScope.launch { biometricsV2Repository?.incrementBiometricsV2EnrollmentDialogShowCount() }
    }

    companion object {
        private const val MAX_ENROLLMENT_DIALOG_DECLINES = 1

        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                MainViewModel(
                    if (ShowLoginActivityObserver.isBiometricsV2Enabled()) {
                        // The application is in the creation extras when the default factory
                        // builds the model. Without it, checkNotNull throws.
                        BiometricsV2Repository(checkNotNull(this[APPLICATION_KEY]).globalData)
                    } else {
                        null
                    },
                )
            }
        }
    }
}
