/*
 * Adds a single category by passing its name as a one-element list to ensureCategories.
 */
package com.example.restaurantpos.data

internal class PosRepositoryAddCategory(
    private val repository: PosRepository,
    private val name: String,
) {
    suspend operator fun invoke() {
        repository.ensureCategories(listOf(name))
    }
}
