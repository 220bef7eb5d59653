/*
 * Adapts the activity's default view model factory into a no-argument function, reading the
 * property on each invoke rather than at construction.
 */
package com.obnerex.community.activity

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

// Supplies the activity's default view model factory.
class FeedbackActivityDefaultFactoryProducer(private val activity: ComponentActivity) : Function0<ViewModelProvider.Factory?> {
  override fun invoke(): ViewModelProvider.Factory {
    return activity.defaultViewModelProviderFactory
  }
}
