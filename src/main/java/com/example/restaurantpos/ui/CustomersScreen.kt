package com.example.restaurantpos.ui

import androidx.compose.runtime.Composable

@Composable
fun CustomersScreen(vm: PosViewModel, onNavigate: (PosRoute) -> Unit) {
    DestinationLabel(PosRoute.Customers)
}
