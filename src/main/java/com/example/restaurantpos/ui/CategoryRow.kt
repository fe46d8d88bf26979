package com.example.restaurantpos.ui

/** One row in the category panel's data model: either a group header or a leaf row. */
sealed interface CategoryRow { val key: String }
