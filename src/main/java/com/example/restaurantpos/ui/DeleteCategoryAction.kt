/*
 * Invoking the action suspends until the view model's one-argument deleteCategory finishes for the
 * target fixed at construction.
 */
package com.example.restaurantpos.ui

import kotlinx.coroutines.CoroutineScope

// Deletes a category using the view model's default destination for its items.
internal class DeleteCategoryAction(
    private val model: PosViewModel,
    private val target: String,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        model.deleteCategory(target)
    }
}
