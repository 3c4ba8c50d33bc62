package com.ly.cloudpc.ui

import com.ly.cloudpc.connect.ConnEvents
import com.ly.cloudpc.connect.MachineProbe
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update

/**
 * 列表页的刷新动作：对一组 (id, (host, port)) 重新探测，先标记为探测中，
 * 并行探测后把结果覆盖到 UI 状态的探测映射，
 * 然后把 [ConnEvents.fromProbe] 产出的事件逐个上报（来源为 "列表页"）。
 */
class ProbeRefresher(
    private val viewModel: PcListViewModel,
) {
    suspend fun refresh(targets: List<Pair<String, Pair<String, Int>>>) {
        val ids = targets.map { it.first }.toSet()
        // Clear old results for these ids so stale probes aren't shown while probing; other ids
        // keep theirs.
        viewModel._ui.update { it.copy(probing = ids, probes = it.probes - ids) }
        val results = coroutineScope {
            targets.map { (id, hostPort) -> async { id to MachineProbe.probe(hostPort.first, hostPort.second) } }
                .awaitAll().toMap()
        }
        // New results replace old ones per id, but probing is cleared entirely, not just for
        // these ids.
        viewModel._ui.update { it.copy(probes = it.probes + results, probing = emptySet()) }
        for ((id, result) in results) {
            viewModel.container.events.report(id, ConnEvents.fromProbe(result, "列表页"))
        }
    }
}
