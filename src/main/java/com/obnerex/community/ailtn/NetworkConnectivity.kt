package com.obnerex.community.ailtn

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * The device's network as the system's ConnectivityManager reports it.
 */
class NetworkConnectivity(context: Context) {

    enum class Connection { Unknown, NoConnection, WiFi, Cellular, Ethernet }

    internal val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Read anew on each access; a network whose transport is none of the known ones is Unknown.
     */
    val connection: Connection
        get() {
            // No active network means offline. A network whose capabilities can no longer be read,
            // for example one that has just gone, is Unknown.
            val network = connectivityManager.activeNetwork ?: return Connection.NoConnection
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return Connection.Unknown
            return when {
                // The order decides for a network with several transports: Wi-Fi wins over
                // cellular, and cellular over Ethernet.
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> Connection.WiFi
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> Connection.Cellular
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> Connection.Ethernet
                else -> Connection.Unknown
            }
        }

    /**
     * Emits whether a default network is up, first the current state and then each change, until
     * the collector stops.
     */
    fun isOnline(): Flow<Boolean> = callbackFlow {
        // Registering calls onAvailable at once when a default network exists, which repeats the
        // first true; distinctUntilChanged drops that repeat.
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                trySend(true)
            }

            // Another network may already be the default, so the state is read again rather than
            // sending false.
            override fun onLost(network: Network) {
                trySend(connectivityManager.activeNetwork != null)
            }
        }
        // The current state is sent before registering, so a collector gets a first value even if
        // no callback ever fires.
        trySend(connectivityManager.activeNetwork != null)
        connectivityManager.registerDefaultNetworkCallback(callback)
        // Unregistering when the collector stops keeps the callback from outliving it.
        awaitClose { connectivityManager.unregisterNetworkCallback(callback) }
    }.distinctUntilChanged()
}
