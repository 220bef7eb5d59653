package com.obnerex.community.activity

import com.obnerex.community.app.GlobalServices
import com.obnerex.community.faultcheck.testConnection
import com.obnerex.community.testurl.TestConnectionResult
import com.obnerex.community.testurl.TestUrlResult
import com.obnerex.community.uri.SlashSValidator
import com.obnerex.community.uri.uriOrNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Tests a URL typed by the user before it becomes a site: it must parse to a web URL and its
 * community (or login) page must load.
 */
class UrlTestManager(private val slashSValidator: SlashSValidator = GlobalServices.slashSValidator) {

    suspend fun test(url: String?, urlType: UrlType): TestUrlResult {
        // Null, empty or whitespace-only input fails before any parsing.
        val entered = url?.trim()?.takeIf { it.isNotEmpty() } ?: return TestUrlResult.InvalidUrl
        // A bare host is taken as an https site.
        val uri = (if ("://" in entered) entered else "https://$entered").uriOrNull()
        if (uri == null || uri.host.isNullOrEmpty() || uri.scheme !in setOf("http", "https")) {
            return TestUrlResult.InvalidUrl
        }
        // A conversion that throws counts as an invalid URL, not a connection error.
        val target = runCatching { urlType.convert(uri, slashSValidator.isSlashSSwitchChecked().value) }
            .getOrElse { return TestUrlResult.InvalidUrl }
        // On success the entered URI is returned, not the converted target that was tested.
        return when (val result = withContext(Dispatchers.IO) { target.testConnection() }) {
            is TestConnectionResult.Error -> TestUrlResult.ConnectionError(result)
            TestConnectionResult.Success -> TestUrlResult.Success(uri)
        }
    }
}
