/*
 * Stores a role's enum name for a user, leaving the owner account unchanged.
 */
package com.example.restaurantpos.data

import android.content.ContentValues
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PosRepository.updateUserRole(username: String, role: Role) = withContext(Dispatchers.IO) {
    // 硬编码超级管理员不可被改动
    if (username == "owner") return@withContext
    val values = ContentValues().apply { put("role", role.name) }
    // A username with no matching row updates nothing.
    db.update("users", values, "username = ?", arrayOf(username))
}
