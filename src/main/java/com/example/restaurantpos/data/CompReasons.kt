/*
 * Fixed English labels for preset comp reasons, gathered in ALL in the order listed, with OTHER
 * last.
 */
package com.example.restaurantpos.data

/**
 * 預設招待原因清單。
 */
object CompReasons {
    const val MANAGER_GOODWILL = "Manager Goodwill / VIP"
    const val SERVICE_RECOVERY = "Service Recovery / Apology"
    const val WAIT_TIME_DELAY = "Food Delay / Wait Time"
    const val PROMO_STAFF_MEAL = "Promo / Staff Meal"
    const val TASTE_TEST = "Taste Test / Sample"
    const val OTHER = "Other"

    /**
     * ALL repeats each constant once, so a new reason must be added in both places.
     */
    val ALL: List<String> = listOf(
        MANAGER_GOODWILL,
        SERVICE_RECOVERY,
        WAIT_TIME_DELAY,
        PROMO_STAFF_MEAL,
        TASTE_TEST,
        OTHER,
    )
}
