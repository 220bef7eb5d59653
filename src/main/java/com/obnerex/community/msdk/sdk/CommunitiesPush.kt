/*
 * Abstract base for handlers of the Mobile SDK push notification interface.
 */
package com.obnerex.community.msdk.sdk

import com.salesforce.androidsdk.push.PushNotificationInterface

abstract class CommunitiesPush : PushNotificationInterface
