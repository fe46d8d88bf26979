/*
 * Room entity for a named modifier group with selection bounds and a required flag.
 */
package com.example.restaurantpos.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "modifier_groups")
data class ModifierGroup(
    @PrimaryKey val id: String,
    val name: String,         // "辣度", "加料"
    val minSelect: Int = 0,
    val maxSelect: Int = 99,
    val required: Boolean = false
)
