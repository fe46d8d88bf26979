/*
 * Forwards each call unchanged to the same-named top-level function in this package, so callers
 * can reach those functions as RemoteControl members.
 */
package com.example.restaurantpos.service

import android.content.Context
import com.example.restaurantpos.data.MethodTotal
import com.example.restaurantpos.data.PosRepository
import com.example.restaurantpos.data.PosSettings
import org.json.JSONObject

object RemoteControl {
    /**
     * The calls must be fully qualified. An unqualified call inside the object would resolve to
     * this member itself and recurse endlessly.
     */
    fun applySetting(s: PosSettings, key: String, raw: String): PosSettings? =
        com.example.restaurantpos.service.applySetting(s, key, raw)

    suspend fun applyCommand(
        context: Context,
        repo: PosRepository,
        s: PosSettings,
        command: JSONObject,
    ): Pair<Boolean, String> = com.example.restaurantpos.service.applyCommand(context, repo, s, command)

    /**
     * now defaults to the clock reading taken at call time; pass a fixed value to get repeatable
     * snapshots.
     */
    suspend fun stateSnapshot(
        context: Context,
        repo: PosRepository,
        s: PosSettings,
        now: Long = System.currentTimeMillis(),
    ): JSONObject = com.example.restaurantpos.service.stateSnapshot(context, repo, s, now)

    /**
     * This overload needs no repository and does not suspend. Any statistics the caller leaves out
     * are forwarded as empty lists.
     */
    fun stateSnapshot(
        context: Context,
        s: PosSettings,
        day: PosRepository.DaySummary,
        now: Long = System.currentTimeMillis(),
        hourly: List<PosRepository.HourlySalesStat> = emptyList(),
        topItems: List<PosRepository.TopSellingItemStat> = emptyList(),
        categories: List<PosRepository.CategorySalesStat> = emptyList(),
        activeTables: List<PosRepository.ActiveTableSummary> = emptyList(),
        activeStaff: List<PosRepository.ActiveStaffSummary> = emptyList(),
        methodTotals: List<MethodTotal> = emptyList(),
    ): JSONObject = com.example.restaurantpos.service.stateSnapshot(
        context, s, day, now, hourly, topItems, categories, activeTables, activeStaff, methodTotals,
    )
}
