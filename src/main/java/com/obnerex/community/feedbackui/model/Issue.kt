package com.obnerex.community.feedbackui.model

/**
 * The problem areas a user can tick in a feedback report.
 */
enum class Issue { Login, Loading, Navigation, Notifications, Downloads, Other }
