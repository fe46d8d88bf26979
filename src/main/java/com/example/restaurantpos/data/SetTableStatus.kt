package com.example.restaurantpos.data

/** Change a table's status. */
suspend fun PosRepository.setTableStatus(name: String, status: String): Int =
        setTableStatusLocked(name, status)
