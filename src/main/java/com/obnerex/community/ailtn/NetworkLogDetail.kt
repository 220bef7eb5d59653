/*
 * Takes a snapshot of one network's capabilities when constructed and flattens it into a string
 * map. toConsole writes that map to the app logger and toAppcenter sends it as an App Center
 * event. Both return the instance, so the calls can be chained. When there are no capabilities,
 * because the network is null or the lookup returns null, the map holds only the eight false
 * flags, with no bandwidth, signal, congestion or enterprise keys.
 */
package com.obnerex.community.ailtn

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build

import com.microsoft.appcenter.analytics.Analytics
import com.obnerex.community.service.PlayPubServices

class NetworkLogDetail(network: Network?, connectivityManager: ConnectivityManager) {

    companion object {
        const val NETWORK_DETAILS = "Network Details"
        const val VALIDATED_NETWORK = "ValidatedNetwork"
        const val TRUSTED_NETWORK = "TrustedNetwork"
        const val INTERNET_CAPABLE = "InternetCapable"
        const val SIGNAL_STRENGTH = "SignalStrength"
        const val DOWNSTREAM_BANDWIDTH = "DownstreamBandwidthKbps"
        const val UPSTREAM_BANDWIDTH = "UpstreamBandwidthKbps"
        const val BLUETOOTH = "Bluetooth"
        const val ETHERNET = "Ethernet"
        const val CELLULAR = "Cellular"
        const val WIFI = "Wifi"
        const val VPN = "VPN"
        const val CONGESTED_NETWORK = "NetworkCongested"
        const val ENTERPRISE_NETWORK = "EnterpriseNetwork"
    }

    /**
     * Read once here, so later calls report the state at construction time, not the current state.
     */
    private val capabilities = connectivityManager.getNetworkCapabilities(network)

    /**
     * Errors while building or logging are caught and logged at info level, so the caller always
     * gets this instance back.
     */
    fun toConsole(): NetworkLogDetail = try {
        val node = toNode()
        val buffer = StringBuffer()
        buffer.append(NETWORK_DETAILS)
        buffer.append('\n')
        node.keys.forEach { key ->
            buffer.append("$key : ${node[key]}")
            buffer.append('\n')
        }
        PlayPubServices.logger.i(buffer.toString())
        this
    } catch (t: Throwable) {
        PlayPubServices.logger.i("Error logging network state", t)
        this
    }

    fun toAppcenter(): NetworkLogDetail {
        val node = toNode()
        // toNode adds the eight flag keys in both of its branches, so in practice this check
        // always passes and the event is sent.
        if (node.isNotEmpty()) {
            Analytics.trackEvent(
                NETWORK_DETAILS, node
            )
        }
        return this
    }

    private fun toNode(): Map<String, String> {
        val node = mutableMapOf<String, String>()

        if (capabilities == null) {
            node[VALIDATED_NETWORK] = "false"
            node[TRUSTED_NETWORK] = "false"
            node[INTERNET_CAPABLE] = "false"
            node[BLUETOOTH] = "false"
            node[ETHERNET] = "false"
            node[CELLULAR] = "false"
            node[WIFI] = "false"
            node[VPN] = "false"
        } else {
            // Values are stored as strings because App Center event properties are a
            // String-to-String map.
            node[VALIDATED_NETWORK] = "${capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)}"
            node[TRUSTED_NETWORK] = "${capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)}"
            node[INTERNET_CAPABLE] = "${capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)}"
            // Signal strength is only read on Android 10 and later, so the key is absent on older
            // devices.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                node[SIGNAL_STRENGTH] = "${capabilities.signalStrength}"
            }
            node[DOWNSTREAM_BANDWIDTH] = "${capabilities.linkDownstreamBandwidthKbps}"
            node[UPSTREAM_BANDWIDTH] = "${capabilities.linkUpstreamBandwidthKbps}"
            node[BLUETOOTH] = "${capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)}"
            node[ETHERNET] = "${capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)}"
            node[CELLULAR] = "${capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)}"
            node[WIFI] = "${capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)}"
            node[VPN] = "${capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)}"
            // Inverted so that the value is true when the network lacks the not-congested
            // capability.
            node[CONGESTED_NETWORK] = "${capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED).not()}"
            // The enterprise capability exists from Android 12, so older devices omit this key.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                node[ENTERPRISE_NETWORK] = "${capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_ENTERPRISE)}"
            }
        }

        return node
    }
}
