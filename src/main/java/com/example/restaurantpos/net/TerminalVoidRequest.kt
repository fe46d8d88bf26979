package com.example.restaurantpos.net

/**
 * 取消 / Void 請求模型。
 */
data class TerminalVoidRequest(
    val invoiceNo: String,
    val authCode: String = "",
    val refNum: String = "",
    val amount: Double = 0.0
)
