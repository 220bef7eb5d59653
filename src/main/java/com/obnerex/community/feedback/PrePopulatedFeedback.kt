/*
 * Builds the text of a feedback report. It fixes a subject from the app name and the time the
 * object is created, and builds a body from the user's comment and chosen issues, account
 * identity, device and network state, last-run crash status, memory pressure and the outcome of a
 * log upload. Callers read the recipient, subject, body and logs through getters. Only body() is
 * computed on each call, so its device and network values reflect that moment, while the subject
 * stays fixed from construction.
 */
package com.obnerex.community.feedback

import android.content.Context
import android.os.Build
import com.bugsnag.android.Bugsnag
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.feedbackui.model.Issue
import com.obnerex.community.model.User
import com.obnerex.community.utils.AppUtils
import com.salesforce.androidsdk.accounts.UserAccount
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PrePopulatedFeedback(
    private val context: Context,
    private val to: String,
    private val user: User,
    private val issues: Set<Issue>,
    private val freeFormFeedback: String,
    private val hasOptedInToContact: Boolean,
    private val result: UploadResult,
    private val logs: String?
) {

    /**
     * The stamp is a 14-digit run from year through second, with no separators, in the default
     * locale and time zone, taken once when the object is built.
     */
    private val subject: String = "${getAppName()} Log Report ${SimpleDateFormat("yyyyMMddHHmmss").format(Date())}"

    /**
     * Each of the three identity helpers builds a fresh UserAccount from the logged-in user's
     * bundle and returns null for guests, which body() then prints as Guest.
     */
    private fun getUserId(): String? {
        return when (user) {
            is User.Guest -> null
            is User.LoggedIn -> UserAccount(user.bundle).userId
        }
    }

    private fun getOrgId(): String? {
        return when (user) {
            is User.Guest -> null
            is User.LoggedIn -> UserAccount(user.bundle).orgId
        }
    }

    private fun getUserEmail(): String? {
        return when (user) {
            is User.Guest -> null
            is User.LoggedIn -> UserAccount(user.bundle).email
        }
    }

    private fun getAppName(): String {
        val applicationInfo = context.applicationInfo
        val stringId = applicationInfo.labelRes

        // A labelRes of 0 means the label is not a string resource, so the raw nonLocalizedLabel
        // is used instead of a localized lookup.
        return if (stringId == 0) applicationInfo.nonLocalizedLabel.toString() else context.getString(stringId)
    }

    /**
     * trimMargin strips each line up to and including its leading bar. Each identity line calls
     * its helper twice, so up to six UserAccount objects are built per body. LogLink uses the
     * diagnostic link for Ok. For Error it prints "Error: " plus the reason, or "Logs were not
     * uploaded" when the reason is null. For ParseError it prints the reason as is.
     */
    fun body(): String {
        return """
            |//MOBILE PUBLISHER FEEDBACK CONTEXT
            |CommentText: $freeFormFeedback
            |RelatedOptions: ${issues.joinToString(",", "[", "]") { getFbString(it) }}
            |ContactForResearch: ${if (hasOptedInToContact) "true" else "false"}
            |App_Name: ${getAppName()}
            |
            |//User Context
            |Email: ${if (getUserEmail() == null) "Guest" else getUserEmail()}
            |UserID: ${if (getUserId() == null) "Guest" else getUserId()}
            |OrgID: ${if (getOrgId() == null) "Guest" else getOrgId()}
            |
            |//Device Context
            |Platform: Android
            |Build: 13.010
            |Device: ${Build.MANUFACTURER ?: ""} ${Build.MODEL ?: "N/A"}
            |OS_Version: Android ${Build.VERSION.SDK_INT}
            |DeviceLanguage: ${Locale.getDefault().language}
            |Network: ${GlobalServices.networkConnectivity.connection.name}
            |BundleID: com.obnerex.mycommunity.C00D2w00000C9BS3EAN.A0OT2w000000008SGAQ
            |Crash: ${if (Bugsnag.getLastRunInfo()?.crashed == true) "Yes" else "No"}
            |MemoryWarning: ${if (AppUtils.getAvailableMemory(context).lowMemory) "Yes" else "No"}
            |BuildType: release
            |LogLink: ${when (result) {
                is UploadResult.Ok -> result.diagnosticLink
                is UploadResult.Error -> "Error: ${result.reason ?: "Logs were not uploaded"}"
                is UploadResult.ParseError -> "Error: ${result.reason}"
            }}
            |BuildCommit: 4171eb926
            | 
            """.trimMargin()
    }

    /**
     * These getters return the constructor values unchanged, and getLogs may be null.
     */
    fun getTo() = to

    fun getSubject() = subject

    fun getLogs() = logs

}
