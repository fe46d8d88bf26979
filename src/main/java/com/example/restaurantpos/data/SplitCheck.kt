package com.example.restaurantpos.data

/** An Order together with its line items. */
data class SplitCheck(val order: Order, val items: List<OrderItem>)
