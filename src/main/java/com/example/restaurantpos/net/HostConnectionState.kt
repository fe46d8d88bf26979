/*
 * Connection phases a device can report, held in HostConnectionStatus.state.
 */
package com.example.restaurantpos.net

enum class HostConnectionState {
    HOSTING,
    SEARCHING,
    CONNECTED,
    DISCONNECTED,
    ERROR,
}
