/*
 * Looks up the user's timecards by username and returns the first one that reports itself active,
 * or null if none does.
 */
package com.example.restaurantpos.ui

import com.example.restaurantpos.data.Timecard
import com.example.restaurantpos.data.User

internal suspend fun clockInOutActiveTimecard(model: PosViewModel, user: User): Timecard? {
    return model.getTimecards(userId = user.username).firstOrNull { it.isActive }
}
