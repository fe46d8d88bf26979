package com.example.restaurantpos.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** 顾客档案：手机号是身份 ID，地址 / 下单次数可选 */
@Entity(tableName = "customers")
data class Customer(
    @PrimaryKey val phone: String,
    @ColumnInfo(defaultValue = "")  val name: String = "",
    @ColumnInfo(defaultValue = "")  val address: String = "",
    @ColumnInfo(defaultValue = "0") val ordersCount: Int = 0,
    @ColumnInfo(defaultValue = "0") val points: Int = 0,
    /** 累计消费（分） */
    @ColumnInfo(defaultValue = "0") val totalSpentCents: Long = 0L,
)
