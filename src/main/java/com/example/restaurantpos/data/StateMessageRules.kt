package com.example.restaurantpos.data

/**
 * Pure, IO-free decisions for the "sheet already in state X" family of
 * user-facing messages.
 */
object StateMessageRules {

    /**
     * Why a guarded status flip didn't happen, or null when it did.
     *
     * @param rows rows-affected of the guarded status update
     * @param action the intended action, e.g. "收款完成" / "已作废"
     */
    fun flipFailure(rows: Int, action: String): String? =
        if (rows > 0) null else "这张单已经是${action}状态，未重复处理"
}
