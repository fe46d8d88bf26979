package com.example.restaurantpos.ui

import com.example.restaurantpos.data.PosRepository

/** Loads the end-of-day report. */
internal suspend fun fetchEndOfDay(repository: PosRepository): EndOfDayReport =
    loadEndOfDay(repository)
