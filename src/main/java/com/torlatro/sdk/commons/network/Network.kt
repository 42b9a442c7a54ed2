/*
 * Tracks internet reachability as an observable State that holds one of two singleton values.
 * create builds a NetworkImpl from the system ConnectivityManager. The implementation sets the
 * initial value from the active network's capabilities, then keeps it current through a
 * default-network callback, so observers of state see each change between Connected and
 * Disconnected.
 */
package com.torlatro.sdk.commons.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.torlatro.sdk.commons.state.MutableState

/**
 * Whether the device has an internet connection, as the system's default network reports it.
 */
interface Network {
    val state: com.torlatro.sdk.commons.state.State<State>

    sealed class State {
        object Connected : State() {
            override fun toString() = "Connected"
        }

        object Disconnected : State() {
            override fun toString() = "Disconnected"
        }
    }

    companion object {
        fun create(context: Context): Network = NetworkImpl(context.getSystemService(ConnectivityManager::class.java))
    }
}

private class NetworkImpl(connectivityManager: ConnectivityManager) : Network {

    /**
     * Example: with no active network the capabilities are null, hasInternet returns false, and
     * the state starts Disconnected.
     */
    private val mutableState = MutableState.create<Network.State>(
        if (connectivityManager.activeNetwork?.let(connectivityManager::getNetworkCapabilities).hasInternet()) {
            Network.State.Connected
        } else {
            Network.State.Disconnected
        }
    )

    override val state: com.torlatro.sdk.commons.state.State<Network.State> = mutableState

    init {
        connectivityManager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: android.net.Network, capabilities: NetworkCapabilities) {
                // Capabilities that lack the internet capability set Disconnected. Repeated
                // callbacks with the same result change nothing, because MutableState.update
                // ignores an equal value and notifies nobody.
                val next = if (capabilities.hasInternet()) Network.State.Connected else Network.State.Disconnected
                mutableState.update { next }
            }

            override fun onLost(network: android.net.Network) {
                mutableState.update { Network.State.Disconnected }
            }
        })
    }

    private fun NetworkCapabilities?.hasInternet() =
        this?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
}
