package com.example.restaurantpos.net

import android.content.Context
import com.example.restaurantpos.data.MenuItem
import com.example.restaurantpos.data.PosRepository
import org.json.JSONObject

/**
 * Repository that sends writes to the host through callOrEnqueue, while its super calls keep
 * reaching the base PosRepository implementation.
 */
class RemotePosRepository(context: Context) : PosRepository(context) {

    /**
     * Offline-first wrapper: POST `action` to the host; if no host endpoint is available or the
     * call fails, persist the write to the outbox and return the caller's local-only [fallback]
     * result. An [IllegalArgumentException] (the server rejected it) rethrows so the caller can
     * roll back its optimistic state.
     */
    private suspend fun <T> callOrEnqueue(action: String, params: JSONObject, orderId: String?, parse: (Any?) -> T, fallback: suspend () -> T): T {
        // Each call gets a fresh id, so the payload carries the same clientTxId whether it reaches
        // the host or is stored in the outbox.
        val clientTxId = java.util.UUID.randomUUID().toString()
        // Copying params through toString before adding action and clientTxId leaves the caller's
        // JSONObject unmodified.
        val payload = JSONObject(params.toString()).put("action", action).put("clientTxId", clientTxId)
        // Any exception from endpoint() is handled as if there were no endpoint.
        val ep = try { endpoint() } catch (e: Exception) { null }
        if (ep == null) return enqueueAndFallback(payload, clientTxId, action, orderId, fallback)   // no endpoint → queue and answer locally
        try {
            // Parsing runs inside the try, so an IllegalArgumentException thrown by parse also
            // propagates, and any other parse failure queues the write.
            return parse(HostActionClient.post(ep, payload))
        } catch (e: IllegalArgumentException) {
            throw e          // genuine server-side validation error — propagate, don't queue
        } catch (e: Exception) {
            // Other failures clear the endpoint before the same payload and clientTxId are queued.
            clearEndpoint()
            return enqueueAndFallback(payload, clientTxId, action, orderId, fallback)
        }
    }

    private suspend fun <T> enqueueAndFallback(payload: JSONObject, clientTxId: String, action: String, orderId: String?, fallback: suspend () -> T): T {
        // The store is opened for each enqueue and closed in finally; if enqueue throws, neither
        // the sync notification nor the fallback runs.
        val store = com.example.restaurantpos.data.OfflineOutboxStore(context)
        try {
            store.enqueue(clientTxId, action, orderId, payload.toString(), outboxCreatedAt(action, payload))
        } finally { store.close() }
        // Notify the outbox sync that a write was queued.
        OfflineOutboxSync.onEnqueued(context)
        return fallback()
    }

    /**
     * The local createdAt for a queued write, pulled from the payload so the outbox row and the
     * optimistic local delta stay in lockstep.
     * `commitOrderEdit`/`commitOrder` carry it as `order.createdAt`; a `splitTicket` uses the
     * first check's `checks[0].order.createdAt`. Any other action — and any payload missing
     * the field — falls back to the current time.
     */
    private fun outboxCreatedAt(action: String, params: JSONObject): Long = when (action) {
        "commitOrderEdit", "commitOrder" ->
            params.optJSONObject("order")?.optLong("createdAt") ?: 0L
        "splitTicket" ->
            params.optJSONArray("checks")?.optJSONObject(0)?.optJSONObject("order")?.optLong("createdAt") ?: 0L
        else -> 0L
    }.takeIf { it > 0L } ?: System.currentTimeMillis()

    /**
     * A bare number or an object with "rows" is accepted: 3 gives 3, {"rows":2} gives 2, and null
     * or a string gives 0.
     */
    private fun parseRows(v: Any?): Int = when (v) { is Number -> v.toInt(); is JSONObject -> v.optInt("rows", 0); else -> 0 }

    private suspend fun mirrorMenu(items: List<MenuItem>) {
        // Any Throwable stops the loop silently, so upserts that already ran stay applied.
        try {
            // menuMirrorPlan compares the current base menu with items to produce the upserts and
            // the ids to delete.
            val (toUpsert, toDelete) = menuMirrorPlan(super.getMenu(), items)
            for (m in toUpsert) super.upsertMenuItem(m)   // upserts run before the deletes
            for (id in toDelete) super.deleteMenuItem(id)
        } catch (e: Throwable) { /* mirroring is best-effort */ }
    }
}
