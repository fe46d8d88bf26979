/*
 * Describes a login account with a PIN hash and role; the display name defaults to the username.
 */
package com.example.restaurantpos.data

data class User(
    val username: String,
    val pinHash: String,
    val role: Role,
    val displayName: String = username,
)
