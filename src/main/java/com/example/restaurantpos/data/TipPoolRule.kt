/*
 * Lists the tip split rules, each with a short id and title.
 */
package com.example.restaurantpos.data

enum class TipPoolRule(val id: String, val title: String) {
    HOURS("hours", "By Hours Worked"),
    EQUAL("equal", "Equal Split"),
    ROLE_WEIGHTED("weighted", "Role Weighted"),
}
