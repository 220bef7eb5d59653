package com.obnerex.community.sdk

import android.content.Context
import com.obnerex.community.activity.ui.bottomdrawer.BottomDrawerMenuItem
import com.salesforce.androidsdk.app.SalesforceSDKManager.DevActionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun LinkedHashMap<String, DevActionHandler>.addAction(
    name: DevAction,
    context: Context,
    scope: CoroutineScope,
    block: suspend () -> Unit
) {
    // A later action with the same title replaces the earlier one, while the map keeps its
    // original insertion position.
    put(context.getString(name.title), object : DevActionHandler {
        override fun onSelected() {
            // The handler returns at once and the block runs in the given scope, so cancelling
            // that scope stops pending actions.
            scope.launch { block() }
        }
    })
}

// Maps each dev action title to a bottom drawer item with its icon
fun LinkedHashMap<String, DevActionHandler>.toMenuItemsWithIcons(context: Context): List<BottomDrawerMenuItem> =
    entries.map { (key, value) ->
        BottomDrawerMenuItem(DevAction.getWithIcon(context, key), value)
    }
