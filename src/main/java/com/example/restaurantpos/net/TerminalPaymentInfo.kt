package com.example.restaurantpos.net

/**
 * 終端/結帳回傳的付款明細資訊。
 */
data class TerminalPaymentInfo(
    val cardBrand: String = "Card",
    val last4: String = "",
    val authCode: String = "",
    val refNum: String = ""
)
