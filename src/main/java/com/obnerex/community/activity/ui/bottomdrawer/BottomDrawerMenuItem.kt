/*
 * Pairs a dev action with a click handler, which defaults to a handler that does nothing, and
 * makes the pair Parcelable using the action alone.
 */
package com.obnerex.community.activity.ui.bottomdrawer

import android.os.Parcel
import android.os.Parcelable

import com.obnerex.community.sdk.DevAction
import com.salesforce.androidsdk.app.SalesforceSDKManager

data class BottomDrawerMenuItem(
        val devAction: DevAction,
        val onClick: SalesforceSDKManager.DevActionHandler = object: SalesforceSDKManager.DevActionHandler{
            override fun onSelected() {
                // do nothing
            }
        }
) : Parcelable {

    // Rebuilds the item from the enum name that writeToParcel writes. The handler is not parceled,
    // so a restored item always gets the no-op default.
    constructor(parcel: Parcel) : this(DevAction.valueOf(parcel.readString()!!))

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(devAction.name)

    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BottomDrawerMenuItem> {
        override fun createFromParcel(parcel: Parcel): BottomDrawerMenuItem {
            return BottomDrawerMenuItem(parcel)
        }

        override fun newArray(size: Int): Array<BottomDrawerMenuItem?> {
            return arrayOfNulls(size)
        }
    }
}
