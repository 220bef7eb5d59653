/*
 * Shows a spinner of string-resource labels from SandboxSwitcherViewModel. When the view model
 * reports a successful select, switchSite logs out, clears caches and navigation, finishes the
 * task and relaunches the main activity. An observer added on resume also calls select itself when
 * wasHappyPathRestComplete turns from false to true.
 */
package com.obnerex.community.activity

import android.os.Bundle
import android.widget.ArrayAdapter
import androidx.activity.ComponentActivity
import androidx.activity.viewModels
import androidx.lifecycle.LiveData
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.map
import androidx.lifecycle.withResumed
import com.obnerex.community.activity.model.SandboxSwitcherViewModel
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.databinding.SandboxSwitcherScreenBinding
import com.obnerex.community.marker.CommunityLogoutReason
import com.obnerex.community.navigation.setParsedNativeNavigationJson
import com.obnerex.community.service.AppServices
import com.salesforce.androidsdk.auth.OAuth2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class SandboxSwitcherActivity: ComponentActivity(), CoroutineScope by MainScope() {

    /**
     * Inflated on first access, in onCreate through setContentView, because layoutInflater needs
     * an attached activity.
     */
    private val binding by lazy { SandboxSwitcherScreenBinding.inflate(layoutInflater) }

    private val viewModel: SandboxSwitcherViewModel by viewModels()

    /**
     * Runs at construction, but the coroutine waits until the activity reaches RESUMED, after
     * onCreate has set up the binding that the observer reads.
     */
    init {
        lifecycleScope.launch {
            // Added once, at the first resume: the observer lives as long as the activity.
            withResumed {
                // Example: the values false then true give the pairs (null, false) and (false,
                // true). Only the second pair passes, and the first pair never does because its
                // first value is null.
                viewModel.wasHappyPathRestComplete.zipWithNext().observe(this@SandboxSwitcherActivity) {
                    if (it.first == false && it.second == true) {
                        val count = viewModel.spinnerStringResLabels.value?.size
                        val selectedItem = binding.spinner.selectedItemPosition
                        // Skips when the labels are not loaded, when there is a single label, or
                        // when the first spinner item is selected.
                        if (count != null && count > 1 && selectedItem > 0) {
                            viewModel.select()
                        }
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        binding.lifecycleOwner = this
        binding.viewModel = viewModel

        // Rebuilds the adapter on each label change and turns each resource id into text.
        viewModel.spinnerStringResLabels.observe(this) { spinnerStringResLabels ->
            val spinnerStringLabels = spinnerStringResLabels
                .map { getString(it) }
            binding.spinner.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1,
                spinnerStringLabels)
        }

        viewModel.wasSelectSuccessful.observe(this) {
            if (it) {
                // Uses the class's MainScope because switchSite suspends; a false value does
                // nothing.
                launch {
                    // Handle success of the select operation by logging out
                    // the current user and restarting the app.

                    switchSite()

                }
            }
        }
    }

    private suspend fun switchSite() {

        GlobalServices.logger.i("Logging out the current user.")

        // Forget any caching done by the app
        GlobalServices.networkCacheManager.forget()

        // Reset the native nav
        setParsedNativeNavigationJson(null)

        // Logout the previously authenticated user
        try {
            // Logs out only when isLoggedIn holds true. Any throwable is caught so the switch goes
            // on.
            if (GlobalServices.userManager.isLoggedIn.value == true) {
                GlobalServices.userManager.logout(
                    reason = CommunityLogoutReason(OAuth2.LogoutReason.USER_LOGOUT)
                )
            }
        } catch (ex: Throwable) {
            GlobalServices.logger.i("No user to logout")
        }

        // Close the current activity
        GlobalServices.logger.i("Finishing the sandbox activity.")
        // Finishing is not immediate, so the later steps still use this activity as context.
        finishAndRemoveTask()

        // Reset the feature flags
        GlobalServices.logger.i("Resetting feature flags")
        AppServices.resetFeatureFlags()

        // Relaunch the main activity
        GlobalServices.logger.i("Starting the main activity.")
        GlobalServices.startMainActivity(this, true, null, false)
    }
}

/** Pairs each value with the one before it, which is null for the first. */
private fun <T> LiveData<T>.zipWithNext(): LiveData<Pair<T?, T>> {
    // Each call keeps its own previous, which only sees values delivered while the mapped LiveData
    // is observed.
    var previous: T? = null
    return map { current -> (previous to current).also { previous = current } }
}
