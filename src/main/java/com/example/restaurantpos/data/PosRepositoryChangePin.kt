/*
 * Rejects a PIN that pinTaken reports as in use and otherwise stores its Security.hash value on
 * the user's row.
 */
package com.example.restaurantpos.data

import android.content.ContentValues

internal suspend fun PosRepository.doChangePin(newPin: String, username: String): Boolean {
        if (pinTaken(newPin, username)) return false
        val values = ContentValues().apply { put("pin_hash", Security.hash(newPin)) }
        db.update("users", values, "username = ?", arrayOf(username))
        return true
    }
