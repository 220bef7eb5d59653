package com.obnerex.community.ailtn

import android.net.ConnectivityManager
import android.net.Network
import com.obnerex.community.app.UpgradeManager
import com.obnerex.community.scopes.BackgroundScope
import com.obnerex.community.service.PlayPubServices
import kotlinx.coroutines.launch

/**
 * Logs every change of the default network for the rest of the process: the connection type, and
 * the network's details on the console and in App Center.
 */
fun NetworkConnectivity.logForever() {
    // This callback is never unregistered, so it lives as long as the process. Call this once, or
    // each event is logged twice.
    connectivityManager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            PlayPubServices.logger.i("Network available: ${connection.name}")
            NetworkLogDetail(network, connectivityManager).toConsole().toAppcenter()
        }

        // connection is read again here, so it names the network the system reports as active
        // after the loss, or NoConnection.
        override fun onLost(network: Network) {
            PlayPubServices.logger.i("Network lost, now: ${connection.name}")
        }
    })
}

/**
 * Logs each version change the upgrade manager reports, for the rest of the process.
 */
fun UpgradeManager.logForever() {
    // This collects forever on the background scope. The flow replays one value, so a call made
    // after upgrade() still logs this launch's change.
    BackgroundScope.launch {
        upgradeSharedFlow.collect { (fromVersion, toVersion) ->
            PlayPubServices.logger.i("App version change: $fromVersion -> $toVersion")
        }
    }
}
