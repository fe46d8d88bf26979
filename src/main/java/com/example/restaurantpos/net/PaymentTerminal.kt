/*
 * Parses a free-text payment method into card brand, last four digits, auth code and reference, or
 * returns null when no card marker appears.
 */
package com.example.restaurantpos.net

fun parseTerminalPaymentInfo(methodStr: String): TerminalPaymentInfo? {
    // A string naming only Amex or Discover matches no marker here, so it returns null.
    if (!methodStr.contains("Auth:", ignoreCase = true) &&
        !methodStr.contains("Ref:", ignoreCase = true) &&
        !methodStr.contains("Card", ignoreCase = true) &&
        !methodStr.contains("Visa", ignoreCase = true) &&
        !methodStr.contains("Master", ignoreCase = true)
    ) {
        return null
    }
    // Missing fields become empty strings, so 'Visa *1234 Auth: A1' yields last4 1234, authCode A1
    // and an empty refId.
    val authCode = Regex("""Auth:\s*(\w+)""").find(methodStr)?.groupValues?.getOrNull(1) ?: ""
    val cardLast4 = Regex("""\*(\d{4})""").find(methodStr)?.groupValues?.getOrNull(1) ?: ""
    val refId = Regex("""Ref:\s*(\w+)""").find(methodStr)?.groupValues?.getOrNull(1) ?: ""
    // First match wins, so a string naming both Visa and Master is Visa.
    val brand = when {
        methodStr.contains("Visa", ignoreCase = true) -> "Visa"
        methodStr.contains("Master", ignoreCase = true) -> "MasterCard"
        methodStr.contains("Amex", ignoreCase = true) || methodStr.contains("American", ignoreCase = true) -> "Amex"
        methodStr.contains("Discover", ignoreCase = true) -> "Discover"
        else -> "Card"
    }
    return TerminalPaymentInfo(
        cardBrand = brand,
        last4 = cardLast4,
        authCode = authCode,
        refNum = refId
    )
}
