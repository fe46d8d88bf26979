/*
 * Serializable sealed set of host events, so a when over HostEvent covers all three subclasses
 * exhaustively.
 */
package com.example.restaurantpos.net

import kotlinx.serialization.Serializable

@Serializable
sealed class HostEvent {
    /**
     * Fields with defaults may be missing from decoded input.
     */
    @Serializable data class HelloAck(
        val accepted: Boolean,
        val reason: String = "",
        val term: Long = 0,
        val hostName: String = ""
    ) : HostEvent()

    @Serializable data class StateSnapshot(val json: String) : HostEvent()

    @Serializable data class ActionRejected(val reason: String) : HostEvent()
}
