/*
 * Each override packs its arguments into a JSON object keyed by parameter name and pairs the
 * action name with a block that turns the host's reply into the return type. A matching superclass
 * call goes with it as the last block. Reply shapes differ by call: a list for shifts and timecard
 * queries, a single object or null node for lookups, and a Boolean for writes.
 */
package com.example.restaurantpos.net

import com.example.restaurantpos.data.DrawerShift
import com.example.restaurantpos.data.PosRepository
import com.example.restaurantpos.data.Timecard
import org.json.JSONObject

// Timecard and closed-shift calls: each one builds a JSON request and sends it to the host
// through callOrFallback, with the PosRepository implementation as the fallback.
class RemotePosRepository : PosRepository() {
    override suspend fun getClosedShifts(limit: Int): List<DrawerShift> = callOrFallback(
        "getClosedShifts", JSONObject().put("limit", limit),
        { HostActionProtocol.shiftsFromJson(asArr(it)) }
    ) { super.getClosedShifts(limit) }

    /**
     * A null node in the reply becomes a null result, meaning no active timecard. Any other reply
     * is read as a single timecard object.
     */
    override suspend fun getActiveTimecard(userId: String): Timecard? = callOrFallback(
        "getActiveTimecard", JSONObject().put("userId", userId),
        { if (isNullNode(it)) null else HostActionProtocol.timecardFromJson(asObj(it)) }
    ) { super.getActiveTimecard(userId) }

    override suspend fun getAllActiveTimecards(): List<Timecard> = callOrFallback(
        "getAllActiveTimecards", JSONObject(),
        { HostActionProtocol.timecardsFromJson(asArr(it)) }
    ) { super.getAllActiveTimecards() }

    /**
     * A null notes is passed straight to put, which in org.json removes the name, so the request
     * leaves out the notes key. clockOut instead sends an explicit JSON null.
     */
    override suspend fun clockIn(
        userId: String,
        userName: String,
        notes: String?,
        clockInTime: Long
    ): Timecard = callOrFallback(
        "clockIn", JSONObject()
            .put("userId", userId)
            .put("userName", userName)
            .put("notes", notes)
            .put("clockInTime", clockInTime),
        { HostActionProtocol.timecardFromJson(asObj(it)) }
    ) { super.clockIn(userId, userName, notes, clockInTime) }

    /**
     * Any reply that is not a Boolean, including a null node or a number, is reported as false.
     */
    override suspend fun clockOut(
        timecardId: Long,
        notes: String?,
        clockOutTime: Long
    ): Boolean = callOrFallback(
        "clockOut", JSONObject()
            .put("timecardId", timecardId)
            .put("notes", notes ?: JSONObject.NULL)
            .put("clockOutTime", clockOutTime),
        { (it as? Boolean) ?: false }
    ) { super.clockOut(timecardId, notes, clockOutTime) }

    /**
     * Each missing filter is sent as JSON null, so the host always gets all three keys. For
     * example, only userId set gives start and end as null.
     */
    override suspend fun getTimecards(
        start: Long?,
        end: Long?,
        userId: String?
    ): List<Timecard> = callOrFallback(
        "getTimecards", JSONObject()
            .put("start", start ?: JSONObject.NULL)
            .put("end", end ?: JSONObject.NULL)
            .put("userId", userId ?: JSONObject.NULL),
        { HostActionProtocol.timecardsFromJson(asArr(it)) }
    ) { super.getTimecards(start, end, userId) }

    /**
     * The timecard is nested as an object under the timecard key, built by the same protocol
     * helper that reads timecards back.
     */
    override suspend fun saveTimecard(timecard: Timecard): Boolean = callOrFallback(
        "saveTimecard", JSONObject().put("timecard", HostActionProtocol.timecardToJson(timecard)),
        { (it as? Boolean) ?: false }
    ) { super.saveTimecard(timecard) }

    override suspend fun deleteTimecard(id: Long): Boolean = callOrFallback(
        "deleteTimecard", JSONObject().put("id", id),
        { (it as? Boolean) ?: false }
    ) { super.deleteTimecard(id) }
}
