/*
 * Holds a host's address, port and token as one immutable value.
 */
package com.example.restaurantpos.net

data class HostEndpoint(
    val address: String,
    val port: Int,
    val token: String
)
