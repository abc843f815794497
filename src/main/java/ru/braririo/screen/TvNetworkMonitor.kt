/*
 * Watches Wi-Fi and Ethernet networks that are not VPNs and reports their IPv4 LAN addresses.
 * Callbacks cache the latest capabilities and link properties for each network. After every
 * change, publish rebuilds a sorted address list and calls changed only when that list differs
 * from the last one sent. start registers once, and close unregisters and makes later callbacks
 * and start calls do nothing.
 */
package ru.braririo.screen

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import java.net.Inet4Address

class TvNetworkMonitor(context: Context, private val changed: (List<LanAddress>) -> Unit) {
    private val manager = context.getSystemService(ConnectivityManager::class.java)!!
    /**
     * Entries are added when capabilities or properties change and are dropped together in onLost.
     */
    private val capabilities = LinkedHashMap<Network, NetworkCapabilities>()
    private val properties = LinkedHashMap<Network, LinkProperties>()
    private var registered = false
    /**
     * This is null until the first publish, so the first publish always reaches changed, even with
     * an empty list.
     */
    private var previous: List<LanAddress>? = null
    private var closed = false
    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(network: Network, value: NetworkCapabilities) {
            if (closed) return
            capabilities[network] = value
            publish()
        }

        override fun onLinkPropertiesChanged(network: Network, value: LinkProperties) {
            if (closed) return
            properties[network] = value
            publish()
        }

        override fun onLost(network: Network) {
            if (closed) return
            capabilities.remove(network)
            properties.remove(network)
            publish()
        }
    }

    fun start() {
        if (!registered && !closed) {
            val request = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build()
            // Callbacks run on the main looper's handler, so the maps are updated from the main
            // thread.
            manager.registerNetworkCallback(request, callback, Handler(Looper.getMainLooper()))
            registered = true
            // This publishes right away. On the first start the maps are empty, so changed
            // immediately receives an empty list.
            publish()
        }
    }

    private fun publish() {
        // A network counts only after both its properties and its capabilities have arrived.
        // Properties without capabilities produce no addresses.
        val addresses = properties.flatMap { (network, value) ->
            val networkCapabilities = capabilities[network]
            when {
                networkCapabilities == null ||
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> emptyList()
                // Ethernet is checked before Wi-Fi, so a network reporting both transports is
                // labelled ETHERNET.
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ->
                    value.lanAddresses(LanTransport.ETHERNET)

                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ->
                    value.lanAddresses(LanTransport.WIFI)

                else -> emptyList()
            }
        }.let(LanAddresses::sorted)
        if (addresses != previous) {
            previous = addresses
            changed(addresses)
        }
    }

    private fun LinkProperties.lanAddresses(transport: LanTransport): List<LanAddress> {
        // Any IPv4 default route on the link marks every address of that link as default.
        val defaultIpv4 = routes.any {
            it.isDefaultRoute && it.destination.address is Inet4Address
        }
        // Only IPv4 addresses are kept. IPv6 link addresses are dropped.
        return linkAddresses.mapNotNull { address ->
            (address.address as? Inet4Address)?.hostAddress?.let {
                LanAddress(it, transport, defaultIpv4)
            }
        }
    }

    fun close() {
        // Setting this first makes any callback already queued on the main looper return early.
        closed = true
        if (registered) {
            manager.unregisterNetworkCallback(callback)
            registered = false
        }
        capabilities.clear()
        properties.clear()
    }
}
