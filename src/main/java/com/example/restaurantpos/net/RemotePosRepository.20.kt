/*
 * Sends order-batch imports to the host as a named action with a JSON payload, and passes the
 * inherited local import as the trailing lambda of callOrFallback. The companion functions only
 * compare a local list with a host list and return what to add, update or remove. They change
 * nothing themselves.
 */
package com.example.restaurantpos.net

import com.example.restaurantpos.data.PosRepository

// The batch import of orders, and the companion helpers that plan how the host's
// menu and table lists are mirrored onto the local ones.
class RemotePosRepository : PosRepository() {

    override suspend fun importOrdersBatch(batch: List<ImportedOrder>): Int =
        callOrFallback("importOrdersBatch", org.json.JSONObject().put("batch", com.example.restaurantpos.net.HostActionProtocol.importedOrdersToJson(batch)), { (it as Number).toInt() }) {
            super.importOrdersBatch(batch)
        }

    companion object {
        /**
         * Plans a mirror of the host's tables, matched by name:
         *   first  — host tables the local list has no table of that name for
         *   second — host tables whose seats or section differ from the local table
         *   third  — names of local tables the host no longer has
         */
        @androidx.annotation.VisibleForTesting
        internal fun tableMirrorPlan(
            local: List<com.example.restaurantpos.data.RestaurantTable>,
            host: List<com.example.restaurantpos.data.RestaurantTable>,
        ): Triple<List<com.example.restaurantpos.data.RestaurantTable>,
                  List<com.example.restaurantpos.data.RestaurantTable>,
                  List<String>> {
            // associateBy keeps the last table for a repeated name, so duplicate names collapse
            // into one entry.
            val localByName = local.associateBy { it.name }
            val hostByName = host.associateBy { it.name }
            val newTables = host.filter { !localByName.containsKey(it.name) }
            val changedTables = host.filter { h ->
                val prev = localByName[h.name]
                // Only names present on both sides can count as changed, so a table never appears
                // in both the new and the changed lists.
                prev != null && (prev.seats != h.seats || prev.section != h.section)
            }
            // Set difference. For local {A, B} and host {B, C}, this gives [A], and newTables
            // gives [C].
            val removedNames = (localByName.keys - hostByName.keys).toList()
            return Triple(newTables, changedTables, removedNames)
        }

        /**
         * Plans a mirror of the host's menu: host items that are new or differ from
         * the local item with the same id, and ids of local items the host no longer has.
         * Identical menus yield two empty lists.
         */
        @androidx.annotation.VisibleForTesting
        internal fun menuMirrorPlan(
            local: List<com.example.restaurantpos.data.MenuItem>,
            host: List<com.example.restaurantpos.data.MenuItem>,
        ): Pair<List<com.example.restaurantpos.data.MenuItem>, List<String>> {
            val localById = local.associateBy { it.id }
            val hostIds = host.map { it.id }.toSet()
            // A host item with no local match compares against null and is upserted. A matched
            // item is upserted only when equals reports a difference.
            val toUpsert = host.filter { localById[it.id] != it }
            val toDelete = localById.keys.filter { it !in hostIds }
            return toUpsert to toDelete
        }
    }
}
