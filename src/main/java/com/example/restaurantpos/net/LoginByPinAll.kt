/*
 * Always returns an empty user list and never actually suspends.
 */
package com.example.restaurantpos.net

import com.example.restaurantpos.data.User

internal suspend fun loginByPinAll(): List<User> = emptyList()
