/*
 * Fixed in-memory seed menu: four category names and thirteen items, each item tied to a category
 * by the same exact string.
 */
package com.example.restaurantpos.data

object SeedData {
    val categories: List<String> = listOf("Starters", "Mains", "Drinks", "Desserts")

    /**
     * Item IDs carry a category prefix and are all distinct, prices are Double values, and each
     * category string matches an entry in categories above.
     */
    val menuItems: List<MenuItem> = listOf(
        MenuItem("s1", "Garlic Bread", 4.50, "Starters"),
        MenuItem("s2", "Soup of the Day", 5.00, "Starters"),
        MenuItem("s3", "Chicken Wings", 7.50, "Starters"),
        MenuItem("m1", "Margherita Pizza", 11.00, "Mains"),
        MenuItem("m2", "Beef Burger", 12.50, "Mains"),
        MenuItem("m3", "Grilled Salmon", 16.00, "Mains"),
        MenuItem("m4", "Veggie Pasta", 10.00, "Mains"),
        MenuItem("d1", "Cola", 2.50, "Drinks"),
        MenuItem("d2", "Orange Juice", 3.00, "Drinks"),
        MenuItem("d3", "Espresso", 2.00, "Drinks"),
        MenuItem("d4", "Beer", 4.00, "Drinks"),
        MenuItem("de1", "Cheesecake", 5.50, "Desserts"),
        MenuItem("de2", "Ice Cream", 4.00, "Desserts"),
    )
}
