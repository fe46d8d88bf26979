/*
 * Immutable snapshot of the host link, whose defaults describe a disconnected device on port 8765
 * with no host seen yet.
 */
package com.example.restaurantpos.net

data class HostConnectionStatus(
    val state: HostConnectionState = HostConnectionState.DISCONNECTED,
    val hostName: String = "",
    val hostAddress: String = "",
    val hostPort: Int = HostServer.DEFAULT_PORT,
    val hostTerm: Long = 0L,
    val lastSeenMillis: Long = 0L,
    val lastBackupMillis: Long = 0L,
    val connectedClients: Int = 0,
    val errorMessage: String = "",
)
