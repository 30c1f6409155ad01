/*
 * Follows the system's default network. isConnected() is a StateFlow that MainActivity collects to
 * retry a page that failed offline; checkCurrentConnectivity() asks the ConnectivityManager now.
 * start() registers the callback once, however often it is called; stop() unregisters it.
 */
package com.example.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class NetworkMonitor(context: Context) {

    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val connected = MutableStateFlow(checkCurrentConnectivity())
    private var registered = false

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) { connected.value = true }
        override fun onLost(network: Network) { connected.value = false }
    }

    fun isConnected(): StateFlow<Boolean> = connected.asStateFlow()

    fun start() {
        if (registered) return
        // The network may have changed while stopped, and the callback only reports changes.
        connected.value = checkCurrentConnectivity()
        connectivityManager.registerDefaultNetworkCallback(callback)
        registered = true
    }

    fun stop() {
        if (!registered) return
        connectivityManager.unregisterNetworkCallback(callback)
        registered = false
    }

    fun checkCurrentConnectivity(): Boolean {
        val network = connectivityManager.activeNetwork ?: return false
        return connectivityManager.getNetworkCapabilities(network)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }
}
