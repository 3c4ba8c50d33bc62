package com.ly.cloudpc.connect

import com.ly.cloudpc.data.model.ConnEvent
import com.ly.cloudpc.data.remote.CloudPcApi
import com.ly.cloudpc.data.remote.reportEvents
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Reports connection events to the backend. Best-effort: a batch is taken from the
 * ledger before it is sent and is not re-queued if the send fails.
 *
 * # Flush policy
 *
 * Events accumulate and are sent:
 *
 * - **on a short delay** after an event, so many events still ride one request;
 * - **immediately, if the buffer reaches [FLUSH_BATCH]**;
 * - **immediately** when [flushNow] is called.
 */
class EventReporter(
    private val api: CloudPcApi,
    private val scope: CoroutineScope,
    private val ledger: EventLedger = EventLedger(),
    private val flushDelayMs: Long = 3000L,
) {
    private val lock = Any()
    private val flushJobs = HashMap<String, Job>()

    fun report(machineId: String?, event: ConnEvent) {
        val id = reportableId(machineId) ?: return
        if (!ledger.record(id, event)) return
        // The 20th buffered event flushes at once instead of after the delay.
        val delayMs = if (ledger.size(id) >= FLUSH_BATCH) 0L else flushDelayMs
        schedule(id, delayMs)
    }

    fun flushNow(machineId: String?) {
        val id = reportableId(machineId) ?: return
        // The pending job is cancelled first so it does not drain a second time.
        synchronized(lock) { flushJobs.remove(id)?.cancel() }
        drain(id)
    }

    private fun schedule(machineId: String, delayMs: Long) {
        synchronized(lock) {
            val existing = flushJobs[machineId]
            // A pending flush is not pushed back by a later event; an immediate flush replaces it.
            if (existing == null || !existing.isActive || delayMs <= 0L) {
                existing?.cancel()
                flushJobs[machineId] = scope.launch {
                    if (delayMs > 0L) delay(delayMs)
                    // Removed before draining, so an event recorded during the drain starts a new
                    // delayed flush.
                    synchronized(lock) { flushJobs.remove(machineId) }
                    drain(machineId)
                }
            }
        }
    }

    private fun drain(machineId: String) {
        // At most 20 events go per flush; the rest wait for the next report or flushNow.
        val batch = ledger.take(machineId)
        if (batch.isEmpty()) return
        // The send runs in its own coroutine; the batch already left the ledger, so a failed send
        // loses it.
        scope.launch { api.reportEvents(machineId, batch) }
    }

    /**
     * The trimmed id to key the ledger and call the backend with, or null when the
     * report must be skipped — a blank id or a `local:` id.
     */
    private fun reportableId(machineId: String?): String? =
        machineId?.trim()?.takeIf { it.isNotEmpty() && !it.startsWith("local:") }

    companion object {
        /** Flush once this many events are buffered, rather than waiting out the delay. */
        private const val FLUSH_BATCH = 20
    }
}
