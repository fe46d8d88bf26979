package com.example.restaurantpos.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

/** The app's icon set. */
enum class PosIcon(val vector: ImageVector) { Search(Icons.Filled.Search), Close(Icons.Filled.Close) }

/** A decorative icon: the text beside it names the action. */
@Composable
fun PosGlyph(icon: PosIcon) = Icon(icon.vector, null)
