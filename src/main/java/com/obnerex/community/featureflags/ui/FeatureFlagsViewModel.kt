/*
 * Gives a data-binding screen the shared flag list as LiveData and writes user toggles back as
 * in-memory overrides. It reads LibraryFeatureFlagsService.featureFlags when it is built, so
 * bindFeatureFlags must have run first. Callbacks added through the Observable methods fire only
 * when notifyPropertyChanged is called.
 */
package com.obnerex.community.featureflags.ui

import androidx.databinding.Observable
import androidx.databinding.PropertyChangeRegistry
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import com.obnerex.community.featureflags.FeatureFlag
import com.obnerex.community.featureflags.FeatureFlagName
import com.obnerex.community.featureflags.LibraryFeatureFlagsService

class FeatureFlagsViewModel : ViewModel(), Observable {

    val featureFlags: LiveData<List<FeatureFlag>> =
        LibraryFeatureFlagsService.featureFlags.values.asLiveData()

    private val callbacks = PropertyChangeRegistry()

    override fun addOnPropertyChangedCallback(callback: Observable.OnPropertyChangedCallback) {
        callbacks.add(callback)
    }

    override fun removeOnPropertyChangedCallback(callback: Observable.OnPropertyChangedCallback) {
        callbacks.remove(callback)
    }

    fun notifyPropertyChanged(fieldId: Int) {
        callbacks.notifyCallbacks(this, fieldId, null)
    }

    fun updateFlag(key: String, isEnabled: Boolean) {
        // A key that matches no flag name returns null, and the toggle is then ignored without
        // notice.
        val name = FeatureFlagName.fromKey(key)
        if (name != null) {
            LibraryFeatureFlagsService.featureFlags.setInMemoryValue(name, isEnabled)
        }
    }
}
