package com.example.restaurantpos.net

/**
 * 退款/退單請求模型。
 */
data class TerminalRefundRequest(
    val invoiceNo: String,
    val origRefNum: String = "",
    val authCode: String = "",
    val amount: Double
)
