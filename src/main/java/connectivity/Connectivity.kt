/*
 * Names the transports a network offers and checks them in a fixed order: Wi-Fi, ethernet, VPN,
 * mobile, then Bluetooth.
 */
package connectivity

import android.net.ConnectivityManager
import android.net.NetworkCapabilities

class Connectivity(val manager: ConnectivityManager) {
    companion object {
        /**
         * The order of this list sets the order of the result, so a Wi-Fi network carrying a VPN
         * gives ["wifi", "vpn"]. A network with none of these transports also yields "none".
         */
        private val transports = listOf(
            NetworkCapabilities.TRANSPORT_WIFI to "wifi",
            NetworkCapabilities.TRANSPORT_ETHERNET to "ethernet",
            NetworkCapabilities.TRANSPORT_VPN to "vpn",
            NetworkCapabilities.TRANSPORT_CELLULAR to "mobile",
            NetworkCapabilities.TRANSPORT_BLUETOOTH to "bluetooth",
        )

        /** The kinds of connection the network has; "none" without a network. */
        fun statusOf(capabilities: NetworkCapabilities?): List<String> =
            transports.filter { capabilities?.hasTransport(it.first) == true }.map { it.second }.ifEmpty { listOf("none") }
    }
}
