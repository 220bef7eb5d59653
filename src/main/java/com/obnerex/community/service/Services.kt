package com.obnerex.community.service

import android.app.Activity
import android.app.Application
import android.content.Context
import androidx.lifecycle.LifecycleOwner
import com.obnerex.community.featureflags.FeatureFlags
import com.obnerex.community.sites.MutableSites
import com.obnerex.community.sites.Sites
import com.salesforce.obnerex.facade.api.FacadeCompat
import java.net.URI

/**
 * Binds the services that are built from the app configuration.
 */
interface AppServicesApi {
    fun bindAppServices()
}

interface FacadeService {
    val facade: FacadeCompat
    /**
     * The shown implementation throws if facade is read before this is called.
     */
    fun bindFacade(facade: FacadeCompat)
}

interface AndroidService {
    val context: Context
    /**
     * The shown implementation keeps only the application as context.
     */
    fun bindAndroid(application: Application, lifecycleOwner: LifecycleOwner)
}

interface SiteService {
    /**
     * Reading and writing views over the same stored sites.
     */
    val sites: Sites
    val mutableSites: MutableSites

    /** Explains why the site switcher asks whether a site URL ends in "/s". */
    val slashSRationaleUri: URI
}

/**
 * These interfaces have no members; their objects only give a type to pass around.
 */
interface NativeNavService

interface EulaService

interface ActivityService {
    /** Starts an activity of this app that is named by class name only. */
    fun startActivity(className: String, activity: Activity)
}

interface MarkerService

/**
 * The client features the page may ask for, as the app's feature flags.
 */
interface FeatureService {
    val features: FeatureFlags
}

interface NetworkConnectivityService

/**
 * Each flag under its key, as the page reads it.
 */
fun FeatureFlags.toFeatureMap(): Map<String, Boolean> = values.value.associate { it.name to it.isEnabled }
