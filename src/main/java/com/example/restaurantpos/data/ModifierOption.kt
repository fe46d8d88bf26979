/*
 * Room entity for one option inside a modifier group, carrying a price delta.
 */
package com.example.restaurantpos.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting a group cascades to its options; the groupId index supports that foreign key.
 */
@Entity(
    tableName = "modifier_options",
    foreignKeys = [ForeignKey(
        entity = ModifierGroup::class, parentColumns = ["id"],
        childColumns = ["groupId"], onDelete = ForeignKey.CASCADE
    )],
    indices = [Index("groupId")]
)
data class ModifierOption(
    @PrimaryKey val id: String,
    val groupId: String,
    val name: String,         // "无辣", "微辣"
    val priceDelta: Double = 0.0
)
