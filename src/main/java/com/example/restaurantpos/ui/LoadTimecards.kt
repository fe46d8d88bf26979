/*
 * Fetches timecards from an optional start time, with no end bound, for the user id that the
 * selection state holds at call time.
 */
package com.example.restaurantpos.ui

import androidx.compose.runtime.MutableState
import com.example.restaurantpos.data.PosRepository
import com.example.restaurantpos.data.Timecard

internal suspend fun loadTimecards(
    repository: PosRepository,
    start: Long?,
    selectedUserId: MutableState<String>,
): List<Timecard> {
    return repository.getTimecards(start = start, end = null, userId = selectedUserId.value)
}
