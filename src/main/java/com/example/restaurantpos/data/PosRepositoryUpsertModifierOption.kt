/*
 * Saves a modifier option under its group by id once assertMoneyWritable passes. The name is
 * trimmed, priceDelta is stored as cents, and any conflicting row is replaced.
 */
package com.example.restaurantpos.data

import android.content.ContentValues

internal suspend fun PosRepository.upsertModifierOption(option: ModifierOption): Long {
    assertMoneyWritable()
    val cv = ContentValues().apply {
        put("id", option.id)
        put("group_id", option.groupId)
        put("name", option.name.trim())
        put("price_delta", Money.toCents(option.priceDelta))
    }
    return wdb.insertWithOnConflict("modifier_options", null, cv, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE)
}
