/*
 * Wraps deleteOpenTicketLocked so that a throw leaves nothing committed, while endTransaction
 * always closes the transaction.
 */
package com.example.restaurantpos.data

/**
 * [PosRepository.deleteOpenTicket] implementation — removes an open bill in one
 * transaction (see [PosRepository.deleteOpenTicketLocked]).
 */
internal suspend fun PosRepository.deleteOpenTicketBlock(orderId: String) {
    db.beginTransaction()
    try { deleteOpenTicketLocked(orderId); db.setTransactionSuccessful() }
    finally { db.endTransaction() }
}
