/*
 * Holds the single result shape for terminal authorization, refund and simulator calls, and
 * derives a one-line display text from it: declines show responseText or a code fallback, and
 * approvals join brand, masked last four, auth and reference.
 */
package com.example.restaurantpos.net

/**
 * 終端機授權 / 退款 / 模擬器統一回傳結構。
 */
data class TerminalTransactionResponse(
    val approved: Boolean,
    val responseCode: String,
    val responseText: String,
    val authCode: String = "",
    val refNum: String = "",
    val cardBrand: String = "",
    val last4: String = "",
    val baseAmount: Double = 0.0,
    val tipAmount: Double = 0.0,
    val totalAmount: Double = 0.0,
    val indeterminate: Boolean = false,
    val rawJson: String = ""
) {
    /**
     * For example, an approval with blank last4, authCode and refNum builds "Card " and trims it
     * to "Card"; a decline with blank text and code 05 gives "Declined (05)".
     */
    val displayDescription: String
        get() = if (!approved) {
            responseText.ifBlank { "Declined ($responseCode)" }
        } else {
            val brand = cardBrand.ifBlank { "Card" }
            val pan = if (last4.isNotBlank()) "*$last4" else ""
            val auth = if (authCode.isNotBlank()) " Auth: $authCode" else ""
            val ref = if (refNum.isNotBlank()) " Ref: $refNum" else ""
            "$brand $pan$auth$ref".trim()
        }
}
