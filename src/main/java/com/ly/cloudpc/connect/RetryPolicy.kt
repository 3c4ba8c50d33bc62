/*
 * Computes the wait before each retry: the delay grows geometrically from initialDelayMs, is
 * capped at maxDelayMs, then shifted by random jitter.
 */
package com.ly.cloudpc.connect

import kotlin.math.pow
import kotlin.random.Random

/**
 * 指数退避 + 抖动。
 */
data class RetryPolicy(
    val maxAttempts: Int = 3,
    val initialDelayMs: Long = 1_000,
    val multiplier: Double = 2.0,
    val maxDelayMs: Long = 8_000,
    val jitterRatio: Double = 0.25,
) {
    /** 第 [attempt] 次重试前的等待时间，封顶 [maxDelayMs]，加抖动后不低于 200 毫秒。 */
    fun delayFor(attempt: Int): Long {
        val base = initialDelayMs * multiplier.pow((attempt - 1).coerceAtLeast(0))
        val capped = base.toLong().coerceAtMost(maxDelayMs)
        val jitter = (capped * jitterRatio).toLong()
        // With the defaults, attempt 3 gives 4000 ms and a jitter of ±1000, so the wait falls
        // between 3000 and 5000 ms.
        val j = if (jitter > 0) Random.nextLong(-jitter, jitter + 1) else 0L
        return (capped + j).coerceAtLeast(200L)
    }
}
