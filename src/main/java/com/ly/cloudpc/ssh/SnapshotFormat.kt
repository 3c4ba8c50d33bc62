/*
 * Turns byte counts, rates, percentages, load averages and uptimes into short display strings,
 * with null shown as "—". Byte sizes are divided by 1024 until below 1024 or at PB, and the kB and
 * rate helpers reuse that.
 */
package com.ly.cloudpc.ssh

/** Human-friendly B/KB/MB/GB/TB/PB. */
fun formatBytes(bytes: Long): String {
    val abs = if (bytes < 0) -bytes else bytes
    val units = arrayOf("B", "KB", "MB", "GB", "TB", "PB")
    var v = abs.toDouble()
    var i = 0
    // For example, 1536 is divided once to 1.5, so the result is "1.5 KB".
    while (v >= 1024.0 && i < units.size - 1) { v /= 1024.0; i++ }
    val sign = if (bytes < 0) "-" else ""
    return if (i == 0) "$sign${v.toLong()} ${units[i]}" else "$sign${"%.1f".format(v)} ${units[i]}"
}

/** kB → 可读大小。 */
fun formatKb(kb: Long): String = formatBytes(kb * 1024)

/** bytes/s → "12.0 MB/s"。 */
fun formatBytesPerSec(bps: Long): String = "${formatBytes(bps)}/s"

/** 百分比 → "37%"（null → "—"）。 */
fun formatPercent(v: Double?): String = v?.let { "${"%.0f".format(it)}%" } ?: "—"

/** loadavg → "0.42"（null → "—"）。 */
fun formatLoad(v: Double?): String = v?.let { "%.2f".format(it) } ?: "—"

/** 秒数 → `"2天3小时"` / `"3小时7分"` / `"45分12秒"` / `"12秒"`（null → "—"）。 */
fun formatUptime(sec: Long?): String {
    if (sec == null) return "—"
    val d = sec / 86400
    val h = (sec % 86400) / 3600
    val m = (sec % 3600) / 60
    return when {
        d > 0 -> "${d}天${h}小时"
        h > 0 -> "${h}小时${m}分"
        // For example, 2712 seconds gives m=45 and 12 left over, shown as "45分12秒".
        m > 0 -> "${m}分${sec % 60}秒"
        else -> "${sec}秒"
    }
}
