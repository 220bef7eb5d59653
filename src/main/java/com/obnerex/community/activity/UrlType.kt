/*
 * Maps each of three URL targets to a rewrite of a URI: Any returns it unchanged, while Community
 * and Login pass it with hasSlashS to toCommunity or toLogin, whose exceptions propagate.
 */
package com.obnerex.community.activity

import com.mobilecommunities.facade.extensions.toCommunity
import com.mobilecommunities.facade.extensions.toLogin
import java.net.MalformedURLException
import java.net.URI
import java.net.URISyntaxException

enum class UrlType(internal val attrIdx: Int) {
    Any(0),
    Community(1),
    Login(2),
    ;

    @Throws(MalformedURLException::class, URISyntaxException::class)
    fun convert(url: URI, hasSlashS: Boolean): URI {
        return when (this) {
            Any -> url
            Community -> url.toCommunity(hasSlashS)
            Login -> url.toLogin(hasSlashS)
        }
    }
}
