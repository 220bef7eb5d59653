/*
 * Builds JavaScript call strings for functions under mycommunities.nativejsapi, with one subclass
 * per function exposing an invoke operator. Each companion getter returns a new instance on every
 * access, so callers can write JavaScriptAPI.navigateTo(ref).
 */
package com.obnerex.community.bridge

sealed class JavaScriptAPI {

    companion object {
        val gaterFlags get() = GaterFlagsAPI()
        val navigateTo get() = NavigateToAPI()
        val refreshNotifications get() = RefreshNotificationsAPI()
    }

    class RefreshNotificationsAPI : JavaScriptAPI() {
        operator fun invoke(): String {
            return "mycommunities.nativejsapi.refreshNotifications()"
        }
    }

    class NavigateToAPI : JavaScriptAPI() {
        operator fun invoke(pageRef: String): String {
            // pageRef is inserted verbatim without quotes, so the caller supplies the JavaScript
            // argument expression itself.
            return "mycommunities.nativejsapi.navigateTo($pageRef)"
        }
    }

    class GaterFlagsAPI : JavaScriptAPI() {
        data class Params(val platform: String,
                          val clientVersion: String,
                          val msdkVersion: String,
                          val bundleId: String)

        operator fun invoke(params: Params): String {
            /**
             * Params("a","b","c","d") yields fetchGaterFlags('a' , 'b' , 'c' , 'd') inside the
             * namespace.
             */
            return "mycommunities.nativejsapi.fetchGaterFlags('${params.platform}' , '${params.clientVersion}' , '${params.msdkVersion}' , '${params.bundleId}')"
        }

    }

}
