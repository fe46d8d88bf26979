/*
 * Returns the repository's user list as it is, with no filtering.
 */
package com.example.restaurantpos.ui

import com.example.restaurantpos.data.PosRepository
import com.example.restaurantpos.data.User

internal suspend fun loadAllUsers(repository: PosRepository): List<User> {
    return repository.getUsers()
}
