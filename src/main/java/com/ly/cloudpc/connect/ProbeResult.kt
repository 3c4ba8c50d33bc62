package com.ly.cloudpc.connect

/** [MachineProbe.probe] 的结果。 */
sealed interface ProbeResult {
    /** 端口可达，[latencyMs] 为建连耗时。 */
    data class Online(val latencyMs: Long) : ProbeResult

    /** 主机拒绝连接（端口无服务监听）。 */
    data object Refused : ProbeResult

    /** 超时无响应。 */
    data object Timeout : ProbeResult

    /** 地址无法解析。 */
    data object DnsFailed : ProbeResult

    /** 网络不可达，[reason] 为原因。 */
    data class Unreachable(val reason: String) : ProbeResult
}
