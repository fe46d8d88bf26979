/*
 * Handler object that, when invoked, sets its customer as the one being edited.
 */
package com.example.restaurantpos.ui

import androidx.compose.runtime.MutableState
import com.example.restaurantpos.data.Customer

internal class EditCustomerAction(
    private val c: Customer,
    private val editing: MutableState<Customer?>,
) : () -> Unit {
    override fun invoke() { editing.value = c }
}
