package com.obnerex.community.playground

import com.obnerex.community.uri.MutableManagedUrlSourceImpl
import com.salesforce.obnerex.facade.api.UrlManagementCompat

/**
 * Where a playground app, which has no site of its own in its configuration, sets the URL rules
 * for the site the user picked.
 */
class UrlManagementRepository(private val source: MutableManagedUrlSourceImpl) {
    /**
     * Hands the rules to the shared source, so later URL checks follow the picked site's rules.
     */
    fun update(urlManagement: UrlManagementCompat) = source.update(urlManagement)
}
