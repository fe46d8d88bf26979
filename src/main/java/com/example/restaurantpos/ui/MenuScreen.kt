package com.example.restaurantpos.ui

import androidx.compose.runtime.Composable

@Composable
fun MenuScreen(vm: PosViewModel, onNavigate: (PosRoute) -> Unit) {
    DestinationLabel(PosRoute.Menu)
}
