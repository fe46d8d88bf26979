/*
 * Three payment split choices; being private, only this file can use them.
 */
package com.example.restaurantpos.ui

internal enum class PaymentSplitMode { FULL, EQUAL, BY_ITEMS }
