package com.example.restaurantpos.data

import android.content.ContentValues

/** Mark one order line finished (or not yet) on the kitchen display. */
suspend fun PosRepository.setKitchenLineDone(lineId: Long, done: Boolean): Int =
    db.update("order_items", ContentValues().apply { put("kitchen_done", if (done) 1 else 0) },
        "line_id = ?", arrayOf(lineId.toString()))
