package com.obnerex.community.activity

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

// Uses the given extras when available, otherwise the activity's default creation extras.
class CommunitiesWebviewActivityExtrasProducer(private val extrasProducer: Function0<CreationExtras?>?, private val activity: ComponentActivity) : Function0<CreationExtras?> {
  /**
   * A given producer that returns null falls back to the activity defaults, as does no producer at
   * all.
   */
  override fun invoke(): CreationExtras {
    if (extrasProducer != null) {
      val extras = extrasProducer()
      if (extras != null) {
        return extras
      }
    }
    return activity.defaultViewModelCreationExtras
  }
}
