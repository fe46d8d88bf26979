/*
 * Performs the host handshake on the IO dispatcher and returns the host's term as a Result. It
 * updates the shared HostBackup connection state whether the handshake succeeds or fails.
 */
package com.example.restaurantpos.net

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun pingHost(
    context: Context,
    hostAddress: String,
    hostPort: Int,
    pin: String,
    localTerm: Long,
    deviceName: String,
    deviceToken: String
): Result<Long> = withContext(Dispatchers.IO) {
    // Exceptions from the handshake become a failed Result instead of propagating, and onFailure
    // then marks the status ERROR with the exception message or a fallback text.
    runCatching {
        val hello = HostBackup.authenticateAndHello(
            context = context,
            hostAddress = hostAddress,
            hostPort = hostPort,
            pin = pin,
            localTerm = localTerm,
            deviceName = deviceName,
            deviceToken = deviceToken
        )
        val now = System.currentTimeMillis()
        HostBackup.lastHostSeenMillis = now
        HostBackup.lastSeenHostTerm = hello.term
        // On success a fresh status is built, so any earlier errorMessage is cleared, while on
        // failure the previous status is copied and keeps its host name and term.
        HostBackup._connectionStatus.value = HostConnectionStatus(
            state = HostConnectionState.CONNECTED,
            hostName = hello.hostName,
            hostAddress = hostAddress,
            hostPort = hostPort,
            hostTerm = hello.term,
            lastSeenMillis = now,
            lastBackupMillis = HostBackup.lastBackupMillis
        )
        hello.term
    }.onFailure { e ->
        HostBackup._connectionStatus.value = HostBackup._connectionStatus.value.copy(
            state = HostConnectionState.ERROR,
            hostAddress = hostAddress,
            hostPort = hostPort,
            errorMessage = e.message ?: "Connection failed"
        )
    }
}
