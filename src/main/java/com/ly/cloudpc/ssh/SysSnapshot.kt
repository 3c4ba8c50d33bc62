/*
 * Turns the key=value text printed by a remote system probe into one snapshot of OS, CPU, load,
 * memory, swap, disk, network and uptime figures. parse reads each line, keeps only keys in
 * knownKeys that have non-empty values, and fills local nullable variables. Disk and net lines go
 * through parseDisk and parseNet, which split pipe-separated fields. After the loop it derives
 * available memory, cached memory and swap used, then builds the snapshot. The memUsedKb and
 * memUsedPercent getters compute usage on demand from the stored totals.
 */
package com.ly.cloudpc.ssh

import kotlin.math.max
import kotlin.math.min

/**
 * 一次系统信息采样结果。
 *
 * 由远端输出的 `key=value` 文本经 [parse] 解析而来。所有字段均可空：
 * 缺失字段不抛错、不影响其它字段。
 *
 * 内存口径：`mem.total_kb` − `mem.available_kb`（缺省时 `free_kb + buffers_kb
 * + cached_kb` 兜底），由 [memUsedKb]/[memUsedPercent] 提供。
 */
data class SysSnapshot(
    val os: String?,
    val hostname: String?,
    val kernel: String?,
    val cpuModel: String?,
    val cpuCores: Int?,
    val cpuPercent: Double?,
    val load1: Double?,
    val load5: Double?,
    val load15: Double?,
    val memTotalKb: Long?,
    val memAvailKb: Long?,
    val memCachedKb: Long?,
    val swapTotalKb: Long?,
    val swapUsedKb: Long?,
    val disks: List<DiskRow>,
    val nets: List<NetRow>,
    val uptimeSec: Long?,
) {
    /** 内存已用 KB = total − available；任一缺失返回 null。 */
    val memUsedKb: Long?
        get() {
            val t = memTotalKb ?: return null
            val a = memAvailKb ?: return null
            // Floors at zero when available exceeds total: total 1000 and available 1200 give 0,
            // not -200.
            return max(0L, t - a)
        }

    /** 内存使用百分比（0~100，钳位）；total/available 缺失或 total<=0 返回 null。 */
    val memUsedPercent: Double?
        get() {
            val t = memTotalKb ?: return null
            val u = memUsedKb ?: return null
            // parse only stores totals above zero, but the constructor can be called directly, so
            // this guards the division; total 8000 and used 2000 give 25.0.
            if (t <= 0L) return null
            return clampPercent(u * 100.0 / t)
        }

    companion object {
        /**
         * A line with a key outside this set is skipped before matched is set, so unrecognised
         * keys alone never make parse return a snapshot.
         */
        private val knownKeys = setOf(
            "os", "host.name", "host.kernel", "cpu.model", "cpu.cores",
            "cpu.percent", "load.1", "load.5", "load.15", "uptime.sec", "mem.total_kb", "mem.available_kb",
            "mem.free_kb", "mem.buffers_kb", "mem.cached_kb", "swap.total_kb", "swap.free_kb", "disk", "net",
        )

        /**
         * 解析远端采集文本的 key=value 输出。
         *
         * 以**首个** `=` 分割；未知 key 直接忽略；数值解析失败→该字段 null，
         * 不因单字段畸形导致整体解析失败。**一个受支持的字段都没解析到
         * （输出为空/全是垃圾）才返回 null**。
         * `disk`/`net` 允许多条，逐条累积。
         *
         * `mem.available_kb` 缺失时，用 `free+buffers+cached` 兜底推算。
         */
        fun parse(text: String): SysSnapshot? {
            if (text.isBlank()) return null
            // Becomes true for any known key with a non-empty value even if its number fails to
            // parse, so input holding only cpu.cores=abc yields a snapshot whose fields are all
            // null.
            var matched = false

            var os: String? = null
            var hostname: String? = null
            var kernel: String? = null
            var cpuModel: String? = null
            var cpuCores: Int? = null
            var cpuPercent: Double? = null
            var load1: Double? = null
            var load5: Double? = null
            var load15: Double? = null
            var memTotal: Long? = null
            var memAvailable: Long? = null
            var memFree: Long? = null
            var memBuffers: Long? = null
            var memCached: Long? = null
            var swapTotal: Long? = null
            var swapFree: Long? = null
            var uptimeSec: Long? = null
            val disks = mutableListOf<DiskRow>()
            val nets = mutableListOf<NetRow>()

            text.split('\n').forEach { rawLine ->
                val line = rawLine.trim()
                if (line.isEmpty()) return@forEach
                val eq = line.indexOf('=')
                // indexOf finds the first '=', so a value may itself contain '='; eq is -1 when
                // there is no '=' and 0 when the line starts with one.
                if (eq <= 0) return@forEach // 无 '=' 或以 '=' 开头：视为垃圾行
                val key = line.substring(0, eq).trim()
                if (key !in knownKeys) return@forEach
                val value = line.substring(eq + 1).trim()
                if (value.isEmpty()) return@forEach
                matched = true
                when (key) {
                    "os" -> os = value
                    "host.name" -> hostname = value
                    "host.kernel" -> kernel = value
                    "cpu.model" -> cpuModel = value
                    "cpu.cores" -> cpuCores = value.toLongOrNull()?.toInt()?.takeIf { it > 0 }
                    "cpu.percent" -> cpuPercent = value.toDoubleOrNull()?.let { clampPercent(it) }
                    "load.1" -> load1 = value.toDoubleOrNull()
                    "load.5" -> load5 = value.toDoubleOrNull()
                    "load.15" -> load15 = value.toDoubleOrNull()
                    "mem.total_kb" ->
                        memTotal = value.toLongOrNull()?.takeIf { it > 0 }
                    "mem.available_kb" ->
                        memAvailable = value.toLongOrNull()?.takeIf { it >= 0 }
                    "mem.free_kb" -> memFree = value.toLongOrNull()?.takeIf { it >= 0 }
                    "mem.buffers_kb" -> memBuffers = value.toLongOrNull()?.takeIf { it >= 0 }
                    "mem.cached_kb" -> memCached = value.toLongOrNull()?.takeIf { it >= 0 }
                    "swap.total_kb" ->
                        swapTotal = value.toLongOrNull()?.takeIf { it > 0 }
                    "swap.free_kb" ->
                        swapFree = value.toLongOrNull()?.takeIf { it >= 0 }
                    "disk" -> parseDisk(value)?.let { disks += it }
                    "net" -> parseNet(value)?.let { nets += it }
                    "uptime.sec" ->
                        uptimeSec = value.toDoubleOrNull()?.toLong()?.takeIf { it >= 0 }
                }
            }

            if (!matched) return null

            // mem.available_kb 兜底：缺失时用 free+buffers+cached
            val available = memAvailable ?: run {
                // With free 100, buffers 20 and cached 30 the fallback is 150; if free is missing,
                // available stays null and memUsedKb later returns null.
                val f = memFree ?: return@run null
                f + (memBuffers ?: 0L) + (memCached ?: 0L)
            }
            // 缓存口径：cached + buffers（buffers 缺失按 0 计）
            val cached = memCached?.let { it + (memBuffers ?: 0L) }
            // A zero swap total was already turned into null above, so a host reporting no swap
            // gets a null used value; total 2048 and free 512 give 1536.
            val swapUsed = if (swapTotal != null && swapFree != null)
                max(0L, swapTotal - swapFree) else null

            return SysSnapshot(
                os = os,
                hostname = hostname,
                kernel = kernel,
                cpuModel = cpuModel,
                cpuCores = cpuCores,
                cpuPercent = cpuPercent,
                load1 = load1,
                load5 = load5,
                load15 = load15,
                memTotalKb = memTotal,
                memAvailKb = available,
                memCachedKb = cached,
                swapTotalKb = swapTotal,
                swapUsedKb = swapUsed,
                disks = disks,
                nets = nets,
                uptimeSec = uptimeSec,
            )
        }

        // disk 值：mount、total_kb、used_kb、可选 percent%
        fun parseDisk(value: String): DiskRow? {
            // Fields after the fourth are ignored; fewer than three rejects the row.
            val p = value.split('|').map { it.trim() }
            if (p.size < 3) return null
            val mount = p[0]
            if (mount.isBlank()) return null
            val total = p[1].toDoubleOrNull()?.toLong() ?: return null
            val used = p[2].toDoubleOrNull()?.toLong() ?: return null
            if (total <= 0) return null
            // A given token such as 42% is used as 42.0 without clamping; otherwise used 250 of
            // total 1000 gives a computed 25.0.
            val pctToken = p.getOrNull(3)?.trim()?.trimEnd('%')?.toDoubleOrNull()
            val percent = pctToken ?: clampPercent(
                used * 100.0 / total
            )
            return DiskRow(mount, total, used, percent)
        }

        // net 值：iface、rx_bytes、tx_bytes
        fun parseNet(value: String): NetRow? {
            val p = value.split('|').map { it.trim() }
            if (p.size < 3) return null
            val iface = p[0]
            if (iface.isBlank()) return null
            // A negative or unparsable byte counter drops the whole interface row rather than
            // storing a partial one.
            val rx = p[1].toDoubleOrNull()?.toLong()?.takeIf { it >= 0 } ?: return null
            val tx = p[2].toDoubleOrNull()?.toLong()?.takeIf { it >= 0 } ?: return null
            return NetRow(iface, rx, tx)
        }

        /** 钳位到 [0, 100]；NaN 当 0。 */
        fun clampPercent(v: Double): Double =
            if (v.isNaN()) 0.0 else min(100.0, max(0.0, v))
    }
}
