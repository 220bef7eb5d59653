/*
 * Backs a site-switcher screen that offers three fixed site ids as spinner labels and makes the
 * chosen one active. On creation it posts that id list, then the position and URL of the currently
 * active site. select() resolves the spinner position to an id. The main and sandbox sites become
 * active at once. The custom site first goes through testAndUpsert, which tests the typed URL and
 * stores the site only if the test succeeds; the outcome reaches observers through testUrlResult
 * and wasSelectSuccessful. Data-binding callbacks are delegated to a BaseObservable so the slash-s
 * switch can announce its changes.
 */
package com.obnerex.community.activity.model

import androidx.annotation.VisibleForTesting
import androidx.databinding.Bindable
import androidx.databinding.BaseObservable
import androidx.databinding.Observable
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope

import com.mobilecommunities.facade.extensions.toCommunity
import com.obnerex.community.BR
import com.obnerex.community.R
import com.obnerex.community.activity.UrlTestManager
import com.obnerex.community.activity.UrlType
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.service.AppServices
import com.obnerex.community.sites.CommunityType
import com.obnerex.community.sites.MutableSites
import com.obnerex.community.sites.Site
import com.obnerex.community.testurl.TestUrlResult
import com.obnerex.community.uri.SlashSValidator

import java.net.URISyntaxException

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class SandboxSwitcherViewModel @Throws(URISyntaxException::class) constructor(
        private val slashSValidator: SlashSValidator = GlobalServices.slashSValidator,
        private val urlTestManager: UrlTestManager = GlobalServices.urlTestManager,
        internal val mutableSites: MutableSites = AppServices.mutableSites,
) : ViewModel(), Observable {

    private val observable = BaseObservable()

    internal val siteIds = MutableLiveData<List<String>>()

    /**
     * Maps each id to its label resource in list order; an id without a label is dropped, which
     * would shift labels against spinner positions.
     */
    val spinnerStringResLabels = siteIds.map(spinnerStringResLabelsMapper())

    val testUrlResult = MutableLiveData<TestUrlResult>()

    val testUrl = MutableLiveData<String>()

    @get:Bindable
    var slashSSwitchChecked: Boolean
        get() {
            // There is no backing field, so every read asks the validator.
            return slashSValidator.isSlashSSwitchChecked().value
        }
        set(value) {
            slashSValidator.toggleSlashSSwitch(value)
            // Without this notification, views bound to the switch would not refresh after a
            // toggle.
            observable.notifyPropertyChanged(BR.slashSSwitchChecked)
        }

    private val isTesting = MutableLiveData(false)

    /**
     * selection is posted from the active site, while select() and customUrlVisibility read
     * selectedItemPosition.
     */
    val selection = MutableLiveData<Int>()

    val selectedItemPosition = MutableLiveData<Int>()

    /**
     * switchMap re-subscribes to selectedItemPosition whenever siteIds changes. With the three
     * ids, position 2 gives true, while 0, 1 or an out-of-range position gives false.
     */
    val customUrlVisibility = siteIds.switchMap { siteIds ->
        selectedItemPosition.map(customUrlVisibilityMapper(siteIds))
    }

    val wasSelectSuccessful = MutableLiveData<Boolean>()

    /** The screen submits its selection once this turns true; nothing in the app sets it. */
    val wasHappyPathRestComplete = MutableLiveData(false)

    private val isLwrSite = MutableLiveData(false)

    init {
        viewModelScope.launch {
            siteIds.postValue(EXPECTED_SITE_IDS_IN_ORDER)
            // Only the first emission is used; if it is null, selection and testUrl stay unset.
            AppServices.sites.active.first()?.let { updateActiveSite(it) }
        }
    }

    val slashSRationaleLink = AppServices.slashSRationaleUri.toString()

    fun updateActiveSite(site: Site) {
        // indexOf gives -1 for an id missing from the list.
        selection.postValue(EXPECTED_SITE_IDS_IN_ORDER.indexOf(site.id))
        // Only the custom site prefills the URL field; every other site clears it.
        testUrl.postValue(if (site.id == "com.obnerex.custom_site") site.url else "")
    }

    fun select() {
        // If the ids or the position are missing, or the position is out of range, nothing
        // happens.
        siteIds.value?.let { siteIds ->
            selectedItemPosition.value?.let { position ->
                siteIds.getOrNull(position)?.let { siteId ->
                    select(siteId)
                }
            }
        }
    }

    private fun select(siteId: String) {
        viewModelScope.launch {
            when (siteId) {
                "com.obnerex.custom_site" -> testAndUpsert(siteId, slashSSwitchChecked)
                else -> {
                    mutableSites.setActive(siteId)
                    wasSelectSuccessful.postValue(true)
                }
            }
        }
    }

    @VisibleForTesting
    internal suspend fun testAndUpsert(siteId: String, hasSlashS: Boolean) {
        // Drops a second request while a test is running; set at once (this runs on the main
        // thread), so a second call close behind sees it.
        if (isTesting.value == true) {
            return
        }

        // Assigned directly rather than posted, so the guard above sees it at once.
        isTesting.value = true

        val result = urlTestManager.test(testUrl.value, UrlType.Community)
        val communityType =
                if (isLwrSite.value == true) CommunityType.CLWR else CommunityType.AURA
        val wasSuccessful = result is TestUrlResult.Success
        if (wasSuccessful) {
            // The smart cast to Success gives access to url, which is rewritten with the current
            // switch state before it is stored.
            val url = result.url.toCommunity(slashSSwitchChecked).toString()
            mutableSites.upsert(
                    id = siteId,
                    url = url,
                    hasSlashS = hasSlashS,
                    setActive = true,
                    communityType = communityType,
            )
        }

        // On failure nothing is stored, but observers still receive the result and false.
        testUrlResult.postValue(result)
        wasSelectSuccessful.postValue(wasSuccessful)

        // Because this is posted, a call that arrives before the post is applied is still dropped.
        isTesting.postValue(false)
    }

    override fun addOnPropertyChangedCallback(callback: Observable.OnPropertyChangedCallback) =
            observable.addOnPropertyChangedCallback(callback)

    override fun removeOnPropertyChangedCallback(callback: Observable.OnPropertyChangedCallback) =
            observable.removeOnPropertyChangedCallback(callback)

    @Suppress("unused")
    fun isLwrSite() = isLwrSite

    @Suppress("unused")
    fun isTesting() = isTesting

    private companion object {
        /**
         * This order defines spinner positions: selection, select and customUrlVisibility all
         * index into it.
         */
        val EXPECTED_SITE_IDS_IN_ORDER = listOf(
                "com.obnerex.main",
                "com.obnerex.sandbox",
                "com.obnerex.custom_site"
        )

        val SITE_LABELS = mapOf(
                "com.obnerex.main" to R.string.site_switch_main_site,
                "com.obnerex.sandbox" to R.string.site_switch_sandbox_site,
                "com.obnerex.custom_site" to R.string.site_switch_custom_site,
        )

        fun spinnerStringResLabelsMapper(): (List<String>) -> List<Int> =
                { siteIds -> siteIds.mapNotNull { SITE_LABELS[it] } }

        /** Only the custom site shows the URL field and its switches. */
        fun customUrlVisibilityMapper(siteIds: List<String>): (Int) -> Boolean =
                { position -> siteIds.getOrNull(position) == "com.obnerex.custom_site" }
    }
}
