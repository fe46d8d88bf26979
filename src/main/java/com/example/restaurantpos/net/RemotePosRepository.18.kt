/*
 * Maps each repository operation onto a named host action: every override builds a JSONObject of
 * its arguments and hands it to callOrFallback along with the action name, a parse lambda and a
 * fallback lambda. The parse lambda turns the reply into the return type through
 * HostActionProtocol, and the fallback calls the same PosRepository method on super. The action
 * name always matches the overridden method's name, and the JSON keys match its parameter names.
 * The class keeps no state, so each call is independent.
 */
package com.example.restaurantpos.net

import com.example.restaurantpos.data.DrawerShift
import com.example.restaurantpos.data.DrawerTransaction
import com.example.restaurantpos.data.PosRepository
import com.example.restaurantpos.data.ShiftReport
import org.json.JSONObject

/**
 * [PosRepository] that sends each call to the host as a named action and falls back
 * to the base implementation through [callOrFallback].
 */
class RemotePosRepository : PosRepository() {

    /**
     * The host reply is ignored and parse yields Unit, so only whether the call completes matters.
     * The group id list is sent as a JSON array built by stringsToJson.
     */
    override suspend fun setItemModifierGroups(itemId: String, groupIds: List<String>) {
        callOrFallback(
            "setItemModifierGroups",
            JSONObject().put("itemId", itemId).put("groupIds", HostActionProtocol.stringsToJson(groupIds)),
            parse = { Unit },
            fallback = { super.setItemModifierGroups(itemId, groupIds) },
        )
    }

    /**
     * The reply is read as an array of strings, so ["g1","g2"] becomes listOf("g1", "g2").
     */
    override suspend fun getModifierGroupIdsForItem(itemId: String): List<String> = callOrFallback(
        "getModifierGroupIdsForItem", JSONObject().put("itemId", itemId),
        parse = { j: Any? -> HostActionProtocol.stringsFromJson(asArr(j)) },
        fallback = { super.getModifierGroupIdsForItem(itemId) },
    )

    /**
     * A null reply node is checked first and returned as null, so drawerShiftFromJson only ever
     * sees an object.
     */
    override suspend fun getCurrentShift(): DrawerShift? = callOrFallback(
        "getCurrentShift", JSONObject(),
        parse = { r: Any? -> if (isNullNode(r)) null else HostActionProtocol.drawerShiftFromJson(asObj(r)) },
        fallback = { super.getCurrentShift() },
    )

    override suspend fun openShift(openedBy: String, startingCash: Double, notes: String): DrawerShift = callOrFallback(
        "openShift",
        JSONObject().put("openedBy", openedBy).put("startingCash", startingCash).put("notes", notes),
        parse = { r: Any? -> HostActionProtocol.drawerShiftFromJson(asObj(r)) },
        fallback = { super.openShift(openedBy, startingCash, notes) },
    )

    /**
     * All five arguments travel in one flat object, and the reply is parsed as a single
     * DrawerTransaction.
     */
    override suspend fun recordDrawerTransaction(shiftId: Long, type: String, amount: Double, reason: String, user: String): DrawerTransaction = callOrFallback(
        "recordDrawerTransaction",
        JSONObject().put("shiftId", shiftId).put("type", type).put("amount", amount)
            .put("reason", reason).put("user", user),
        parse = { r: Any? -> HostActionProtocol.drawerTxFromJson(asObj(r)) },
        fallback = { super.recordDrawerTransaction(shiftId, type, amount, reason, user) },
    )

    override suspend fun getDrawerTransactions(shiftId: Long): List<DrawerTransaction> = callOrFallback(
        "getDrawerTransactions", JSONObject().put("shiftId", shiftId),
        parse = { r: Any? -> HostActionProtocol.drawerTxsFromJson(asArr(r)) },
        fallback = { super.getDrawerTransactions(shiftId) },
    )

    /**
     * The whole shift is serialized, not just its id. A null override is sent as JSONObject.NULL
     * because org.json's put with a null value removes the key instead of storing it.
     */
    override suspend fun calculateShiftReport(shift: DrawerShift, actualCashOverride: Double?): ShiftReport = callOrFallback(
        "calculateShiftReport",
        JSONObject().put("shift", HostActionProtocol.drawerShiftToJson(shift))
            .put("actualCashOverride", actualCashOverride ?: JSONObject.NULL),
        parse = { r: Any? -> HostActionProtocol.shiftReportFromJson(asObj(r)) },
        fallback = { super.calculateShiftReport(shift, actualCashOverride) },
    )

    /**
     * The reply is parsed with the same shiftReportFromJson that calculateShiftReport uses.
     */
    override suspend fun closeShift(shiftId: Long, actualCash: Double, closedBy: String, notes: String): ShiftReport = callOrFallback(
        "closeShift",
        JSONObject().put("shiftId", shiftId).put("actualCash", actualCash).put("closedBy", closedBy).put("notes", notes),
        parse = { r: Any? -> HostActionProtocol.shiftReportFromJson(asObj(r)) },
        fallback = { super.closeShift(shiftId, actualCash, closedBy, notes) },
    )

}
