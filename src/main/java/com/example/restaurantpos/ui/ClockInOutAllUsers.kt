/*
 * Returns the view model's full list of users, unfiltered.
 */
package com.example.restaurantpos.ui

import com.example.restaurantpos.data.User

internal suspend fun clockInOutAllUsers(model: PosViewModel): List<User> {
    return model.getAllUsers()
}
