package com.example.restaurantpos.ui

import androidx.compose.runtime.Composable

@Composable
fun FloorScreen(vm: PosViewModel, onNavigate: (PosRoute) -> Unit) {
    DestinationLabel(PosRoute.Floor)
}
