package com.example.restaurantpos.data

/** [PosRepository.deleteCustomer] implementation. */
internal suspend fun PosRepository.deleteCustomerBlock(phone: String): Int =
    db.delete("customers", "phone = ?", arrayOf(phone))
