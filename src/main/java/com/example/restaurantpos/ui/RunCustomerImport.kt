/*
 * Applies a parsed customer import plan by merging each customer with any stored record on the IO
 * dispatcher. After all rows are saved, it clears the pending plan and bumps the customers version
 * so dependent views can reload.
 */
package com.example.restaurantpos.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.restaurantpos.data.CustomerImportPlan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runCustomerImport(
    vm: PosViewModel,
    context: Context,
    plan: CustomerImportPlan,
    pending: MutableState<CustomerImportPlan?>,
    working: MutableState<Boolean>
) {
    try {
        withContext(Dispatchers.IO) {
            plan.customers.forEach { pc ->
                val existing = vm.repo.getCustomer(pc.phone)
                // Merge example: stored points 50 and CSV points 20 save 50. A blank CSV name
                // keeps the stored name, or becomes empty when no record exists.
                vm.repo.saveCustomer(
                    pc.copy(
                        // Keep the stored name/address when the CSV row leaves them blank,
                        // and never lower the stored counters.
                        name = pc.name.ifBlank { existing?.name ?: "" },
                        address = pc.address.ifBlank { existing?.address ?: "" },
                        ordersCount = maxOf(existing?.ordersCount ?: 0, pc.ordersCount),
                        points = maxOf(existing?.points ?: 0, pc.points),
                        totalSpentCents = maxOf(existing?.totalSpentCents ?: 0L, pc.totalSpentCents)
                    )
                )
            }
        }
        // Reached only after every row is saved, so the plan stays pending on failure.
        pending.value = null
        vm.bumpCustomersVersion()
        val msg = tr("Imported ${plan.customers.size} customers, ${plan.skippedNoPhone} skipped")
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    } catch (e: Exception) {
        Toast.makeText(context, tr("Import failed") + ": " + (e.message ?: "error"), Toast.LENGTH_LONG).show()
    } finally {
        // Runs on success and failure alike, so the busy flag never stays set after a run.
        working.value = false
    }
}
