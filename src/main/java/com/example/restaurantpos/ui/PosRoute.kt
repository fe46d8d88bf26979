/*
 * Lists the navigation destinations, each pairing a display label with a Material icon vector.
 */
package com.example.restaurantpos.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.RestaurantMenu
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.TableRestaurant
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order sets ordinal and the order of entries, so reordering changes anything that
 * iterates or stores them.
 */
enum class PosRoute(val label: String, val icon: ImageVector) {
    Sale("Sale", Icons.Filled.ShoppingCart),
    /**
     * This icon comes from the auto-mirrored set and flips in right-to-left layouts; the other
     * icons do not.
     */
    Tickets("Tickets", Icons.AutoMirrored.Filled.ReceiptLong),
    Kitchen("Kitchen", Icons.Filled.LocalFireDepartment),
    Reports("Reports", Icons.Filled.BarChart),
    Settings("Settings", Icons.Filled.Settings),
    Floor("Floor", Icons.Filled.TableRestaurant),
    Menu("Menu", Icons.Filled.RestaurantMenu),
    Users("Users", Icons.Filled.Group),
    Customers("Customers", Icons.Filled.People),
    /**
     * This is the only entry whose label differs from its name, so display text should come from
     * label.
     */
    OrderHistory("Order History", Icons.Filled.History),
}
