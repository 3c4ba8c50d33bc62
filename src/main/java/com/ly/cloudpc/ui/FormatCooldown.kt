/*
 * Maps remaining cooldown seconds to a rounded-down phrase, and zero or negative means submitting
 * is allowed now.
 */
package com.ly.cloudpc.ui

/** 把冷却剩余秒数翻译成给用户看的口语化文案。纯函数，可单测。 */
fun formatCooldown(seconds: Long): String = when {
    seconds <= 0 -> "现在可以提交"
    seconds < 60 -> "约 $seconds 秒"
    seconds < 3600 -> "约 ${seconds / 60} 分钟"
    else -> {
        val h = seconds / 3600
        // For example, 3720 seconds gives h=1 and m=2.
        val m = (seconds % 3600) / 60
        if (m == 0L) "约 $h 小时" else "约 $h 小时 $m 分钟"
    }
}
