package com.example.restaurantpos.net

/**
 * 刷卡交易請求模型。
 */
data class TerminalTransactionRequest(
    val invoiceNo: String,
    val amount: Double,
    val tip: Double = 0.0,
    val clerkId: String = ""
)
