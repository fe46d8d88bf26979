package com.example.restaurantpos.data

/** Remove a table by name; returns the number of deleted rows. */
suspend fun PosRepository.removeTable(name: String): Int =
    db.delete("tables", "name = ?", arrayOf(name))
