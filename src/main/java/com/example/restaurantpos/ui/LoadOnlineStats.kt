package com.example.restaurantpos.ui

/**
 * Online-order statistics for the given period, as computed by the view model.
 */
suspend fun loadOnlineStats(model: PosViewModel, range: PeriodRange) =
    model.onlineStats(range.start, range.end)
