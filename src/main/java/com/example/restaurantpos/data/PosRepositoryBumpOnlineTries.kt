/*
 * Adds one to tries for the online order whose no column equals no.
 */
package com.example.restaurantpos.data

internal class PosRepositoryBumpOnlineTries(
    private val repository: PosRepository,
    private val no: String,
) {
    suspend operator fun invoke() {
        repository.db.execSQL(
            "UPDATE online_orders SET tries = tries + 1 WHERE no = ?",
            arrayOf(no),
        )
    }
}
