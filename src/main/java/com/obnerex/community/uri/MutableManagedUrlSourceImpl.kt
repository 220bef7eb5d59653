package com.obnerex.community.uri

import com.salesforce.obnerex.facade.api.UrlManagementCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The URL rules links are matched against: those of the app configuration until others are set.
 */
class MutableManagedUrlSourceImpl(urlManagement: UrlManagementCompat) {
    private val rules = MutableStateFlow(urlManagement)

    val urlManagement: StateFlow<UrlManagementCompat> = rules.asStateFlow()

    fun update(urlManagement: UrlManagementCompat) {
        rules.value = urlManagement
    }
}
