/*
 * The app's navigation: the sign-in gate, then a navigation rail with the destinations that the
 * signed-in user's role allows, each hosting its screen. Provides the responsive layout measured
 * from the window.
 */
package com.example.restaurantpos.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import com.example.restaurantpos.data.Order
import com.example.restaurantpos.data.PosRepository
import com.example.restaurantpos.data.RestaurantTable

/** Whether the signed-in user's role may open [route]. */
fun PosViewModel.canOpen(route: PosRoute): Boolean = when (route) {
    // Sale, Tickets, Kitchen and Customers are open to every role; each other route depends on one
    // permission flag of the view model.
    PosRoute.Sale, PosRoute.Tickets, PosRoute.Kitchen, PosRoute.Customers -> true
    PosRoute.Reports, PosRoute.OrderHistory -> canViewReports
    PosRoute.Menu, PosRoute.Settings -> canManageMenu
    PosRoute.Floor -> canManageFloor
    PosRoute.Users -> canManageUsers
}

/**
 * Shows the login screen until a user is signed in. After sign-in it shows the rail and the host
 * of the allowed destinations; the rail, host and clock dialog are composed only while a user is
 * signed in.
 */
@Composable
fun PosNavGraph(nav: NavHostController, vm: PosViewModel, db: PosRepository) {
    val user by vm.currentUser.collectAsState()
    val settings by vm.settings.collectAsState()
    // Composed before the sign-in check, so the outbox conflict alert can appear over the login
    // screen too.
    OutboxConflictAlertDialog()
    val current by nav.currentBackStackEntryAsState()
    // The early return skips the rail, the host and the clock dialog and drops their remembered
    // state, so a later sign-in starts with the clock dialog closed.
    if (user == null) {
        LoginScreen(vm)
        return
    }
    var showClock by remember { mutableStateOf(false) }
    // Keeps the enum's order, so the rail lists destinations in declaration order, minus those the
    // role may not open.
    val routes = PosRoute.entries.filter { vm.canOpen(it) }
    // A route change through go is checked again before navigating. launchSingleTop keeps a second
    // copy of the same destination off the top, and popUpTo(Sale) clears whatever sits above the
    // start destination, so the stack holds Sale plus the destination opened last.
    val go: (PosRoute) -> Unit = { r -> if (vm.canOpen(r)) nav.navigate(r.name) { launchSingleTop = true; popUpTo(PosRoute.Sale.name) } }
    BoxWithConstraints {
        // Width and height are read as dp values of the constraints and passed with the layout
        // mode setting; the resulting layout is what every screen below reads from
        // LocalPosResponsiveLayout.
        val layout = resolvePosResponsiveLayout(maxWidth.value, maxHeight.value, settings.layoutMode)
        CompositionLocalProvider(LocalPosResponsiveLayout provides layout) {
            Row {
                // The rail scrolls, so every allowed destination plus Clock In and Logout stay
                // reachable on a short window.
                NavigationRail(Modifier.verticalScroll(rememberScrollState())) {
                    routes.forEach { r ->
                        NavigationRailItem(
                            selected = current?.destination?.route == r.name,
                            onClick = { go(r) },
                            icon = { Icon(r.icon, contentDescription = null) },
                            label = { Text(tr(r.label)) },
                        )
                    }
                    // Clock In is not a route: it only opens the dialog at the end of this
                    // function.
                    NavigationRailItem(false, { showClock = true }, { Icon(Icons.Filled.Schedule, null) }, label = { Text(tr("Clock In")) })
                    NavigationRailItem(false, { vm.logout() }, { Icon(Icons.AutoMirrored.Filled.Logout, null) }, label = { Text(tr("Logout")) })
                }
                // A destination the signed-in user may not open (the last user's) is not shown: Sale opens instead.
                if (PosRoute.entries.any { it.name == current?.destination?.route && it !in routes }) LaunchedEffect(user) { go(PosRoute.Sale) }
                else NavHost(nav, startDestination = PosRoute.Sale.name) {
                    // Each destination is registered under its enum name, the same string go
                    // navigates to and the rail compares to decide which item is selected.
                    composable(PosRoute.Sale.name) { SaleScreen(vm, go) }
                    composable(PosRoute.Tickets.name) {
                        // The ticket and table lists reload whenever ticketsVersion changes, and
                        // stay empty until their queries return.
                        val version by vm.ticketsVersion.collectAsState()
                        val tickets by produceState(emptyList<Order>(), version) { value = db.getOpenTickets() }
                        val tables by produceState(emptyList<RestaurantTable>(), version) { value = db.getTables() }
                        // Recalling a ticket hands it to the view model first, then opens Sale.
                        TicketsScreen(tickets, vm, tables, onRecall = { vm.recall(it); go(PosRoute.Sale) }, onBack = { go(PosRoute.Sale) }, onOrderHistory = { go(PosRoute.OrderHistory) })
                    }
                    composable(PosRoute.Kitchen.name) { KitchenScreen(vm, go) }
                    composable(PosRoute.Reports.name) { ReportsScreen(vm, go) }
                    composable(PosRoute.Settings.name) { SettingsScreen(vm, go) }
                    composable(PosRoute.Floor.name) { FloorScreen(vm, go) }
                    composable(PosRoute.Menu.name) { MenuScreen(vm, go) }
                    composable(PosRoute.Users.name) { UserManagerScreen(vm, onBack = { go(PosRoute.Sale) }) }
                    composable(PosRoute.Customers.name) { CustomersScreen(vm, go) }
                    composable(PosRoute.OrderHistory.name) { OrderHistoryScreen(vm, go) }
                }
            }
        }
    }
    // Drawn after the rail and host, outside the layout box, as a dialog over them.
    if (showClock) ClockInOutDialog(vm, onDismiss = { showClock = false })
}

/** What a destination shows until its screen lands: its label. */
@Composable
internal fun DestinationLabel(route: PosRoute) {
    Text(tr(route.label))
}
