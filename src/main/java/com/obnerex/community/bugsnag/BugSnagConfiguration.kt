/*
 * Builds the Bugsnag configuration for a context and attaches a callback that stamps each error
 * event with the app id, app name and active site before it is sent. Because the callback reads
 * AppServices when each error fires, the values reflect the site active at that moment, not at
 * setup.
 */
package com.obnerex.community.bugsnag

import android.content.Context
import android.os.Build
import com.bugsnag.android.BugsnagExitInfoPlugin
import com.bugsnag.android.Configuration
import com.bugsnag.android.OnErrorCallback
import com.mobilecommunities.facade.extensions.isLWR
import com.obnerex.community.service.AppServices

class BugSnagConfiguration {

  internal val onErrorCallback: OnErrorCallback by lazy {
    OnErrorCallback { event ->
      val site = AppServices.sites.active.value
      
      event.setUser(
        AppServices.facade.appId,
        AppServices.facade.appName,
        site?.url
      )
      
      event.addMetadata(METADATA_SECTION, "appName", AppServices.facade.appName)
      event.addMetadata(METADATA_SECTION, "appId", AppServices.facade.appId)
      event.addMetadata(METADATA_SECTION, "serverUrl", site?.url)
      event.addMetadata(METADATA_SECTION, "isLWR", AppServices.facade.isLWR())
      event.addMetadata(METADATA_SECTION, "hasSlashS", site?.hasSlashS)
      // ANR errors are reported as handled
      event.errors.find { it.errorClass == ERROR_CLASS_ANR }?.let {
        // One ANR entry among the event's errors is enough to mark the whole event handled.
        event.isUnhandled = false
      }
      // Returning true keeps the event, so it is still delivered.
      true
    }
  }
  
  fun getConfiguration(context: Context): Configuration {
    val configuration = Configuration.load(context)

    configuration.addOnError(onErrorCallback)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      configuration.addPlugin(BugsnagExitInfoPlugin())
    }

    return configuration
  }

  companion object {
    const val ERROR_CLASS_ANR = "ANR"
    const val METADATA_SECTION = "metadata"
  }
}
