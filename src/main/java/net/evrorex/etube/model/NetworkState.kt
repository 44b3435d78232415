package net.evrorex.etube.model

/**
 * Network connectivity states.
 */
enum class NetworkState {
    Wifi,
    CellularOnly,
    NoNetwork
}
