package com.obnerex.community.msdk.activity

import android.app.Application
import androidx.appcompat.app.ActionBar
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.Companion.APPLICATION_KEY
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.MutableCreationExtras
import com.obnerex.community.activity.model.LoginViewModel
import com.salesforce.androidsdk.ui.LoginActivity

/**
 * The app's base of the SDK's login activity: its view models are made by the login view model's
 * factory with the given application, and the view model decides whether the action bar shows.
 */
abstract class ViewModelLoginActivity(private val app: Application) : LoginActivity() {

    val loginViewModelFactory: ViewModelProvider.Factory = LoginViewModel.factory

    /**
     * The given application is put under APPLICATION_KEY, so factories that need an Application
     * can build view models here.
     */
    override val defaultViewModelCreationExtras: CreationExtras
        get() = MutableCreationExtras(super.defaultViewModelCreationExtras).apply { set(APPLICATION_KEY, app) }

    /**
     * Null when the theme gives no action bar.
     */
    fun provideActionBar(): ActionBar? = supportActionBar
}
