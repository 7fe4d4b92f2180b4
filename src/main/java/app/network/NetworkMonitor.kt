/*
 * Tracks in the connected flag whether the app has internet over Wi-Fi or cellular.
 * registerCallback seeds the flag with a one-time check of the active network, and a
 * ConnectivityManager callback keeps it current. Every network that becomes available sets the
 * flag and triggers both config loaders. unregisterCallback removes the callback only after
 * registerCallback has run.
 */
package app.network

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import adconfig.AdConfigLoader
import ads.AdContext
import app.analytics.Logger
import ads.custom.AdConfigLoader as ConfigSync
import StringLookup.StringDecryptor

object NetworkMonitor {

    var connectivityManager: ConnectivityManager? = null
    var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Until registerCallback runs, isConnected reports true.
     */
    var connected = true // 假设默认连接可用

    fun onNetworkConnected() {
        Logger.log(Logger.tag, StringDecryptor.decrypt("", ""))
        connected = true
        // Both loaders run on every onAvailable call, so a second network coming up, such as Wi-Fi
        // while cellular is active, reloads the config again.
        ConfigSync.loadConfig()
        AdConfigLoader.fetchConfig()
    }

    fun onNetworkLost() {
        Logger.log(Logger.tag, StringDecryptor.decrypt("", ""))
        connected = false
    }

    fun isConnected(): Boolean{
        return connected
    }

    fun registerCallback() {
        connectivityManager = AdContext.application.getSystemService(StringDecryptor.decrypt("", "")) as ConnectivityManager

        val networkInfo = connectivityManager?.activeNetworkInfo
        // This check can only clear the flag. A usable active network leaves it unchanged.
        if (networkInfo == null || !networkInfo.isConnected || !networkInfo.isAvailable) {
            connected = false
            Logger.log(Logger.tag, StringDecryptor.decrypt("", ""))
        }

        // Transport types in a NetworkRequest are alternatives, so either Wi-Fi or cellular with
        // internet capability matches.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .build()

        val callback = object : ConnectivityManager.NetworkCallback() {
            // Wi-Fi and cellular may both be up: offline only when the last of them is lost
            private val networks = HashSet<Network>()

            override fun onAvailable(network: Network) {
                networks.add(network)
                onNetworkConnected()
            }

            override fun onLost(network: Network) {
                networks.remove(network)
                if (networks.isEmpty()) onNetworkLost()
            }

            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {

            }
        }
        networkCallback = callback

        connectivityManager?.registerNetworkCallback(request, callback)
    }

    fun unregisterCallback(){
        // Does nothing if registerCallback never stored a callback.
        val callback = networkCallback
        if (callback != null) {
            connectivityManager?.unregisterNetworkCallback(callback)
        }
    }

}
