/*
 * Wraps the activity's view model store as a no-argument function, reading it on each invoke
 * rather than at construction.
 */
package com.obnerex.community.activity

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

// Supplies the activity's view model store.
class CommunitiesWebviewActivityStoreProducer(private val activity: ComponentActivity) : Function0<ViewModelStore?> {
  override fun invoke(): ViewModelStore {
    return activity.viewModelStore
  }
}
