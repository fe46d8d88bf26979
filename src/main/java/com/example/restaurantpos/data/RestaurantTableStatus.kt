package com.example.restaurantpos.data

/** Status strings stored in tables.status. */
object TableStatus {
    const val FREE = "free"
    const val OCCUPIED = "occupied"
    const val RESERVED = "reserved"
}
