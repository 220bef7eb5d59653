/*
 * Keeps one process-wide CommunitySecurity, set by init, that holds the application context and
 * user manager. appContext reads the stored context, validateSecurity calls its callback at once
 * with null, and the session methods do nothing.
 */
package com.obnerex.community.security

import android.app.Application
import android.content.Context
import com.obnerex.community.model.User
import com.obnerex.community.service.CallWithNetworkRequest
import com.obnerex.community.service.UserManager
import okhttp3.OkHttpClient

class CommunitySecurity private constructor(val ctx: Context, val users: UserManager) {

    companion object {

        /**
         * Being lateinit, this throws if appContext, or cleanSession without an argument, runs
         * before init.
         */
        private lateinit var instance: CommunitySecurity
        @JvmStatic
        fun init(
            ctx: Application,
            users: UserManager,
            restCall: CallWithNetworkRequest,
            vararg activities: Class<*>
        ) {
            // Each call to init replaces the stored instance.
            instance = CommunitySecurity(ctx, users)
        }

        @JvmStatic
        internal fun appContext(): Context {
            return instance.ctx
        }

        /**
         * post runs once with null before this returns.
         */
        @JvmStatic
        fun validateSecurity(restClient: OkHttpClient.Builder? = null, url: String? = null, post: (String?)->Unit = {}) {
            // NO OP
            post(null)
        }

        /**
         * The default argument reads the stored instance, so init must run first.
         */
        @JvmStatic
        fun cleanSession(user: User = this.instance.users.user) {
            // No OP
        }

        @JvmStatic
        fun setSession(user: User?) {
            // No OP
        }

    }



}
