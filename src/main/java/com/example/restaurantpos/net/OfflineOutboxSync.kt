/*
 * Replays locally queued orders to the host one at a time, and turns host rejections and
 * host-reported conflicts into notices that the UI observes through one state flow. refresh
 * rebuilds the pending count and the conflict notices from the store, then merges them with the
 * notices already shown. acknowledge clears a notice from both the store and the state. flushNow
 * holds a mutex, resolves an endpoint, then repeatedly replays the oldest pending row until the
 * queue is empty or a transport failure stops it. Every method opens its own store and closes it
 * in a finally block.
 */
package com.example.restaurantpos.net

import android.content.Context
import com.example.restaurantpos.data.OfflineOutboxStore
import com.example.restaurantpos.data.OutboxReplayResult
import com.example.restaurantpos.data.PosSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

/**
 * Single client-side owner of offline outbox replay + conflict acknowledgements.
 */
object OfflineOutboxSync {
    /**
     * Set as lastSyncError both when no endpoint resolves and when a post fails with anything
     * other than IllegalArgumentException.
     */
    private const val OFFLINE_HINT = "Host unreachable; queued orders will retry"

    private val _uiState = MutableStateFlow(OutboxSyncUiState())
    val uiState: StateFlow<OutboxSyncUiState> = _uiState.asStateFlow()

    private val flushMutex = Mutex()
    private val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile
    private var cachedRemote: RemotePosRepository? = null

    /**
     * Locking on the object lets concurrent first callers share one repository, which is built
     * from the passed context's applicationContext.
     */
    private fun remoteRepo(context: Context): RemotePosRepository =
        synchronized(this) {
            cachedRemote ?: RemotePosRepository(context.applicationContext).also { cachedRemote = it }
        }

    fun refresh(context: Context) {
        val store = OfflineOutboxStore(context)
        try {
            val incoming = store.conflicts().map { entry ->
                val payload = runCatching { JSONObject(entry.payloadJson) }.getOrNull()
                OutboxConflictNotice(
                    txId = entry.txId,
                    orderId = payload?.optJSONObject("order")?.optString("id").orEmpty().ifBlank { entry.orderId },
                    reason = "business_rejection",
                    originalTable = "",
                    reroutedTo = "",
                    message = entry.lastError
                )
            }
            val pending = store.countPending()
            _uiState.update {
                it.copy(
                    pendingCount = pending,
                    conflicts = mergeNotices(it.conflicts, incoming),
                    lastSyncError = if (pending == 0) null else it.lastSyncError
                )
            }
        } finally {
            store.close()
        }
    }

    private fun mergeNotices(
        current: List<OutboxConflictNotice>,
        incoming: List<OutboxConflictNotice>
    ): List<OutboxConflictNotice> {
        // Insertion order is kept, so notices already shown stay in place and only new txIds are
        // appended at the end.
        val byTx = linkedMapOf<String, OutboxConflictNotice>()
        current.forEach { byTx[it.txId] = it }
        incoming.forEach { notice ->
            val existing = byTx[notice.txId]
            // A known non-rejection conflict is kept over a fresh rejection notice
            byTx[notice.txId] = if (existing != null &&
                existing.reason != "business_rejection"
            ) {
                // The existing notice wins whenever its reason is not "business_rejection",
                // whatever the incoming reason is; an existing rejection is always replaced.
                existing
            } else {
                notice
            }
        }
        return byTx.values.toList()
    }

    fun acknowledge(context: Context, txId: String) {
        val store = OfflineOutboxStore(context)
        try {
            store.acknowledge(txId)
        } finally {
            store.close()
        }
        // The state is pruned after the store call, and the refresh below re-reads the store, so a
        // notice the store still lists as a conflict comes back.
        _uiState.update { state ->
            state.copy(conflicts = state.conflicts.filterNot { it.txId == txId })
        }
        refresh(context)
    }

    fun acknowledgeAll(context: Context) {
        // The txIds are copied first because each acknowledge call replaces the conflicts list
        // while the loop runs.
        val txIds = _uiState.value.conflicts.map { it.txId }
        txIds.forEach { acknowledge(context, it) }
    }

    /**
     * Replay all pending outbox rows against the current host endpoint.
     * Transport failures keep rows intact; business rejections become conflicts.
     */
    suspend fun flushNow(
        context: Context,
        endpointProvider: (suspend () -> HostEndpoint?)? = null
    ): OutboxSyncUiState {
        // tryLock returns the current state to an overlapping caller at once instead of queueing a
        // second full pass.
        if (!flushMutex.tryLock()) {
            return _uiState.value
        }
        try {
            _uiState.update { it.copy(flushing = true, lastSyncError = null) }
            // Runs before the replay so that pendingCount and the notices reflect the store when
            // the flush starts.
            refresh(context)

            // With no provider, the cached repository's endpoint is used; any exception from
            // either path is treated as offline.
            val endpoint = try {
                (endpointProvider ?: { remoteRepo(context).currentEndpoint() }).invoke()
            } catch (_: Exception) {
                null
            }
            if (endpoint == null) {
                _uiState.update { it.copy(flushing = false, lastSyncError = OFFLINE_HINT) }
                return _uiState.value
            }

            val store = OfflineOutboxStore(context)
            try {
                // The head of pending() is re-read after each markConflict or delete instead of
                // walking a snapshot, so the loop only advances through what the store now reports
                // as pending.
                var entry = store.pending().firstOrNull()
                while (entry != null) {
                    val payload = runCatching { JSONObject(entry.payloadJson) }.getOrNull()
                    if (payload == null) {
                        store.markConflict(entry.txId, "invalid outbox payload", false)
                        entry = store.pending().firstOrNull()
                        continue
                    }
                    val response = try {
                        HostActionClient.post(
                            endpoint,
                            JSONObject()
                                .put("action", "replayOutboxItem")
                                .put("item", payload)
                        )
                    } catch (e: IllegalArgumentException) {
                        // An IllegalArgumentException from the post is handled as a business
                        // rejection. Kotlin checks catch clauses in order, so this clause must
                        // stay ahead of the general Exception one.
                        store.markConflict(entry.txId, e.message ?: "host business rejection", false)
                        _uiState.update { state ->
                            state.copy(
                                conflicts = mergeNotices(
                                    state.conflicts,
                                    listOf(
                                        OutboxConflictNotice(
                                            txId = entry.txId,
                                            orderId = entry.orderId,
                                            reason = "business_rejection",
                                            originalTable = "",
                                            reroutedTo = "",
                                            message = e.message.orEmpty()
                                        )
                                    )
                                )
                            )
                        }
                        entry = store.pending().firstOrNull()
                        continue
                    } catch (e: Exception) {
                        // Any other failure stops the whole flush with break, leaving this row and
                        // every later one queued for the next attempt.
                        store.markTransientFailure(entry.txId, e.message ?: e.javaClass.simpleName)
                        _uiState.update {
                            it.copy(lastSyncError = OFFLINE_HINT)
                        }
                        break
                    }
                    // A response that is not a JSONObject reaches fromJson as null.
                    val replay = OutboxReplayResult.fromJson(response as? JSONObject)

                    // A reported conflict exists only as a notice in state; the row is deleted
                    // below whether or not a conflict was reported.
                    if (replay.conflict) {
                        val orderId = replay.orderId.ifBlank { entry.orderId }
                        _uiState.update { state ->
                            state.copy(
                                conflicts = mergeNotices(
                                    state.conflicts,
                                    listOf(
                                        OutboxConflictNotice(
                                            txId = entry.txId,
                                            orderId = orderId,
                                            reason = replay.conflictReason,
                                            originalTable = replay.originalTable,
                                            reroutedTo = replay.reroutedTo,
                                            message = replay.message
                                        )
                                    )
                                )
                            )
                        }
                    }
                    store.delete(entry.txId)
                    entry = store.pending().firstOrNull()
                }
            } finally {
                store.close()
            }

            // The second refresh updates pendingCount and merges store-side conflicts with the
            // notices added during the loop.
            refresh(context)
            _uiState.update { it.copy(flushing = false) }
            return _uiState.value
        } finally {
            // The early return happens before this try, so unlock runs only when tryLock
            // succeeded.
            flushMutex.unlock()
        }
    }

    /**
     * Best-effort background flush; does nothing when host mode is enabled.
     */
    fun flushPendingInBackground(context: Context, settings: PosSettings) {
        // When host mode is enabled, no coroutine is launched.
        if (settings.hostModeEnabled) return
        backgroundScope.launch {
            // Failures are swallowed and the returned state is discarded; SupervisorJob keeps one
            // failed launch from cancelling the scope.
            runCatching { flushNow(context) }
        }
    }

    fun onEnqueued(context: Context) {
        // Only re-reads the store; it does not start a flush.
        refresh(context)
    }

    fun ensureRefreshed(context: Context) {
        refresh(context)
    }

    fun clearForTest() {
        // Dropping the cached repository makes the next remoteRepo call build a new one; the mutex
        // and the background scope are left as they are.
        _uiState.value = OutboxSyncUiState()
        cachedRemote = null
    }
}
