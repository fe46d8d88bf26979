package com.example.restaurantpos.service

/** One desired table: its name, section and seat count. */
data class TableSpec(val name: String, val section: String, val seats: Int)
