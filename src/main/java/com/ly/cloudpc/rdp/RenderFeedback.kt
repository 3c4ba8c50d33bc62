/*
 * Turns stream statistics into Chinese status lines. fpsLine weighs local copy-plus-draw time per
 * frame against the target frame interval to tell a device bottleneck from a link one.
 * resolutionLine checks whether the server honoured the requested size.
 */
package com.ly.cloudpc.rdp

object RenderFeedback {

    // 对比本机单帧耗时（拷贝+上屏）与目标帧间隔，判断瓶颈在本机还是链路。
    fun fpsLine(measuredFps: Int, targetFps: Int, copyMs: Float, drawMs: Float): String {
        if (measuredFps <= 0) return "实测帧率：还没测到（连上并出画面后这里会跳数字）"
        val total = copyMs + drawMs
        // A target of 60 gives 16.7ms; clamping to 1 keeps a zero or negative target from dividing
        // by zero.
        val budget = 1000f / targetFps.coerceAtLeast(1)
        val verdict = when {
            measuredFps >= targetFps - 1 -> "已跑到档位上限"
            total >= budget ->
                "瓶颈在本机：单帧要 ${fmt(total)}ms，比目标间隔 ${fmt(budget)}ms 还长" +
                    "→ 关「平滑缩放」或减小长边，调帧率数字不会有效果"
            else ->
                "瓶颈在链路：本机一帧只花 ${fmt(total)}ms，是服务器/网络没发够帧" +
                    "→ 调帧率档位改不了这个数"
        }
        return "实测 ${measuredFps}fps／目标 ${targetFps}fps · 单帧 拷贝${fmt(copyMs)}+上屏${fmt(drawMs)}ms" +
            "\n$verdict"
    }

    // 对比请求的尺寸与服务器实际给出的画面尺寸；尚未收到画面时只显示请求值。
    fun resolutionLine(
        requested: Pair<Int, Int>,
        actual: Pair<Int, Int>
    ): String {
        val (rw, rh) = requested
        val (aw, ah) = actual
        if (aw <= 0 || ah <= 0) return "画面尺寸：还没收到（连接后显示）· 本次请求 ${rw}x$rh"
        if (aw == rw && ah == rh) {
            return "画面尺寸 ${aw}x$ah = 请求值 · 长边档位有效"
        }
        return "⚠ 画面 ${aw}x$ah，请求的是 ${rw}x$rh" +
            "\n服务器把尺寸改回去了：这台云主机是固定分辨率，长边档位在它上面不会有变化" +
            "（要在云电脑那边放开）"
    }

    /**
     * Values below 10ms keep one decimal (4.0); larger ones are whole numbers (16.7 becomes 17).
     */
    fun fmt(ms: Float): String = if (ms < 10f) "%.1f".format(ms) else "%.0f".format(ms)
}
