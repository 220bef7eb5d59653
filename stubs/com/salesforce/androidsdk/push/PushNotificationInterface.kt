// Stand-in for the maker's mobile SDK: the app's receiver of push messages.
package com.salesforce.androidsdk.push

interface PushNotificationInterface {
    fun onPushMessageReceived(data: Map<String, String>)
}
