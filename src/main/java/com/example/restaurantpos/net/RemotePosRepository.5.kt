/*
 * Mirrors a host's tables and sections into the storage inherited from PosRepository. A pure
 * companion function computes the table plan, and the mirror methods then apply it through the
 * superclass add, edit and remove calls. Each mirror step catches any exception, so a failure
 * partway through leaves the earlier writes in place.
 */
package com.example.restaurantpos.net

import com.example.restaurantpos.data.PosRepository
import com.example.restaurantpos.data.RestaurantTable

class RemotePosRepository : PosRepository() {

    companion object {
        /**
         * Plans reconciling the current tables with the desired ones: the tables to add,
         * the tables whose details to update and the names of the tables to remove.
         */
        internal fun tableMirrorPlan(
            current: List<RestaurantTable>,
            desired: List<RestaurantTable>,
        ): Triple<List<RestaurantTable>, List<RestaurantTable>, List<String>> {
            // Tables are matched only by name; if current holds duplicate names, associateBy keeps
            // the last one.
            val byName = current.associateBy { it.name }
            val wanted = desired.map { it.name }.toSet()
            val toAdd = desired.filter { it.name !in byName }
            // Example: current A(4 seats, Patio) and desired A(6, Patio) puts A in toEdit;
            // unchanged tables land in no list.
            val toEdit = desired.filter { w ->
                byName[w.name]?.let { (it.seats != w.seats) || (it.section != w.section) } == true
            }
            val toRemove = current.map { it.name }.filter { it !in wanted }
            return Triple(toAdd, toEdit, toRemove)
        }

    }

    /** Bring the stored tables into line with [host]'s. Best-effort; failures are swallowed. */
    private suspend fun mirrorTables(host: List<RestaurantTable>) {
        runCatching {
            // Calls go through super, so they reach the base storage methods directly.
            val local = super.getTables()
            val (add, edit, removeNames) = tableMirrorPlan(local, host)
            // A name can never be in both the add and edit lists, since edits need an existing
            // name.
            for (t in add) super.addTable(t.name, t.seats, t.section)
            // update seats and section of tables that already exist
            for (t in edit) super.editTable(t.name, t.name, t.seats, t.section)
            for (name in removeNames) super.removeTable(name)
        }
    }

    /** Bring the stored sections into line with [sections]. Best-effort; failures are swallowed. */
    private suspend fun mirrorSections(sections: List<String>) {
        runCatching {
            val current = super.getSections()
            // Lists with the same sections in a different order still reach the loops, which then
            // add and delete nothing.
            if (current == sections) return@runCatching
            for (s in sections.filter { it !in current }) super.addSection(s)
            for (s in current.minus(sections.toSet())) super.deleteSection(s)
        }
    }

}
