/*
 * Pure gesture math for touch scrolling. A swipe's axis is fixed once it leaves a dead zone, drag
 * distance becomes capped wheel notches, and a release velocity becomes a decaying list of notches
 * per frame. Nothing is stored here, so callers carry the locked axis and smoothed velocity
 * between events.
 */
package com.ly.cloudpc.rdp

object TouchFeel {

    // 触摸手势换算用的纯函数：轴锁定、滚轮刻度、惯性滚动与速度平滑。

    // 惯性滚动每帧刻度的衰减系数。
    private const val FLING_DECAY: Float = 0.88f

    fun dpToPx(dp: Float, density: Float): Float = (dp * density).coerceAtLeast(1f)

    // 按主分量判定滑动轴；两个分量都在死区内时为 NONE。
    fun axisOf(dx: Float, dy: Float, deadPx: Float): SwipeAxis {
        val ax = if (dx < 0) -dx else dx
        val ay = if (dy < 0) -dy else dy
        if (ax < deadPx && ay < deadPx) return SwipeAxis.NONE
        // Ties go to vertical, so a 45-degree swipe counts as vertical.
        return if (ay >= ax) SwipeAxis.VERTICAL else SwipeAxis.HORIZONTAL
    }

    // 已锁定的轴保持不变，否则重新判定。
    fun lockAxis(locked: SwipeAxis, dx: Float, dy: Float, deadPx: Float): SwipeAxis =
        if (locked == SwipeAxis.VERTICAL || locked == SwipeAxis.HORIZONTAL) locked
        else axisOf(dx, dy, deadPx)

    // 把位移换算成整数滚轮刻度，单次至多 maxNotches 格；负向位移为 forward。
    fun wheelStep(
        deltaPx: Float,
        stepPx: Float,
        maxNotches: Int
    ): WheelStep {
        if (stepPx <= 0f) return WheelStep(0, false, 0f)
        val mag = if (deltaPx < 0) -deltaPx else deltaPx
        if (mag < stepPx) return WheelStep(0, false, 0f)
        val raw = (mag / stepPx).toInt()
        // Example: 130px at 40px per step gives raw 3; maxNotches 2 caps it at 2 with consumedPx
        // 80, and a maxNotches below 1 is treated as 1.
        val notches = raw.coerceAtMost(maxNotches.coerceAtLeast(1))
        return WheelStep(notches, deltaPx < 0, notches * stepPx)
    }

    // 由松手速度生成逐帧刻度：每帧至多 3 格、按 FLING_DECAY 衰减，最多 40 帧、累计不超过 22 格。
    fun fling(velocityPxPerMs: Float, stepPx: Float): Fling {
        if (stepPx <= 0f || velocityPxPerMs == 0f) return Fling(EMPTY_TICKS, false)
        val v = if (velocityPxPerMs < 0) -velocityPxPerMs else velocityPxPerMs
        // carry is the notch count covered in 40ms. Example: 0.5px/ms at 4px steps starts at 5 and
        // yields 3,3,3,3,2,2,2,2,1,1, stopping at the 22-notch cap.
        var carry = 40f * v / stepPx
        if (carry < 1.5f) return Fling(EMPTY_TICKS, false)
        val forward = velocityPxPerMs < 0
        val out = ArrayList<Int>(8)
        var total = 0
        while (carry >= 1f && out.size < 40 && total < 22) {
            val n = minOf(carry.toInt(), 3, 22 - total)
            if (n <= 0) break
            out.add(n)
            total += n
            carry *= FLING_DECAY
        }
        return Fling(out.toIntArray(), forward)
    }

    // 惯性滚动的逐帧刻度与方向。
    data class Fling(val ticks: IntArray, val forward: Boolean) {
        val isEmpty: Boolean get() = ticks.isEmpty()
    }

    // 一次滚轮换算结果：刻度数、方向、对应消耗的像素。
    data class WheelStep(val notches: Int, val forward: Boolean, val consumedPx: Float)

    // 指数平滑速度，新样本权重 1/3。
    fun smoothedVelocity(previous: Float, deltaPx: Float, elapsedMs: Long): Float {
        if (elapsedMs <= 0L) return previous
        val inst = deltaPx / elapsedMs
        /**
         * Example: previous 0.6 with 30px over 10ms gives an instant 3.0 and a result of 1.4.
         */
        return previous + (1f / 3f) * (inst - previous)
    }

    val EMPTY_TICKS = IntArray(0)
}
