package com.example.restaurantpos.ui

/** A reporting window from [start] to [end], both in epoch milliseconds and both included. */
data class PeriodRange(val start: Long, val end: Long)
