/*
 * Handler object that, when invoked, stages its customer as pending deletion but deletes nothing
 * itself.
 */
package com.example.restaurantpos.ui

import androidx.compose.runtime.MutableState
import com.example.restaurantpos.data.Customer

internal class DeleteCustomerAction(
    private val c: Customer,
    private val pendingDelete: MutableState<Customer?>,
) : () -> Unit {
    override fun invoke() { pendingDelete.value = c }
}
