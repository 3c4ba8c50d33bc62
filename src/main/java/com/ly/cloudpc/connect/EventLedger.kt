package com.ly.cloudpc.connect

import com.ly.cloudpc.data.model.ConnEvent

/**
 * Dedups probe events and batches everything we send the backend.
 *
 * Pure state, no I/O — the flush *scheduling* lives in [EventReporter].
 */
class EventLedger(
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val dedupWindowMs: Long = 10 * 60_000L,
    private val maxBufferedPerMachine: Int = 60,
) {
    /** Per machine, the events awaiting a flush, oldest first. */
    private val buffered = LinkedHashMap<String, MutableList<ConnEvent>>()

    /** Per machine, the probe code → time it was last buffered. */
    private val lastProbeAt = HashMap<String, HashMap<String, Long>>()

    /**
     * Buffers [event] for [machineId].
     *
     * A probe event whose code was already buffered within [dedupWindowMs] is dropped;
     * any other event is always buffered.
     *
     * @return true if the event was buffered.
     */
    @Synchronized
    fun record(machineId: String, event: ConnEvent): Boolean {
        if (event.stage == "probe") {
            val now = clock()
            val map = lastProbeAt.getOrPut(machineId) { HashMap() }
            val last = map[event.code]
            // The window runs from when the code was last buffered, not last seen: if it is
            // buffered at 0 min, repeats at 4 and 9 min are dropped and the one at 10 min is
            // buffered.
            if (last != null && now - last < dedupWindowMs) return false
            map[event.code] = now
        }
        val list = buffered.getOrPut(machineId) { ArrayList() }
        list.add(event)
        // Hard cap — drop the oldest events beyond the limit.
        while (list.size > maxBufferedPerMachine) list.removeAt(0)
        return true
    }

    @Synchronized
    fun size(machineId: String): Int = buffered[machineId]?.size ?: 0

    @Synchronized
    fun take(machineId: String, limit: Int = 20): List<ConnEvent> {
        val list = buffered[machineId] ?: return emptyList()
        if (list.isEmpty()) return emptyList()
        val n = minOf(limit, list.size)
        // The front is copied before it is cleared, so the returned batch is unaffected; the rest
        // stays for the next take.
        val batch = list.take(n)
        list.subList(0, n).clear()
        return batch
    }
}
