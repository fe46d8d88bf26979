/*
 * Saves a modifier group by id, trimming its name and storing required as 1 or 0. Any conflicting
 * row is replaced, and the result is the row id or -1.
 */
package com.example.restaurantpos.data

import android.content.ContentValues

internal suspend fun PosRepository.upsertModifierGroup(group: ModifierGroup): Long {
    val cv = ContentValues().apply {
        put("id", group.id)
        put("name", group.name.trim())
        put("min_select", group.minSelect)
        put("max_select", group.maxSelect)
        put("required", if (group.required) 1 else 0)
    }
    return wdb.insertWithOnConflict("modifier_groups", null, cv, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE)
}
