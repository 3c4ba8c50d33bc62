/*
 * Checks how ConnEvents cleans text, how EventLedger drops duplicates, caps its buffer and batches
 * under a fake clock, and how RetryPolicy delays look with and without jitter.
 */
package com.ly.cloudpc.connect

import com.ly.cloudpc.data.model.ConnEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Event sanitising, probe-event dedup and batching, and retry back-off. */
class ConnectRulesTest {

    @Test
    fun sanitizeHidesSecretsCleansWhitespaceAndCaps() {
        // Text after "PWD:" and after "密码：" is masked up to the next space, while the word between
        // them stays.
        assertEquals("登录 「已隐藏」 def 「已隐藏」", ConnEvents.sanitize("登录 PWD: abc def 密码：xyz"))
        assertEquals("a b c", ConnEvents.sanitize("  a\n\n\tb   c \u0000"))
        assertNull(ConnEvents.sanitize(" \n "))
        assertNull(ConnEvents.sanitize(null))
        // 200 characters are cut to 120, counting the ellipsis at the end.
        val long = ConnEvents.sanitize("x".repeat(200))!!
        assertEquals(120, long.length)
        assertTrue(long.endsWith("…"))
        assertEquals("会话中断", ConnEvents.disconnect("dropped", 5, null, null).detail)
        assertEquals(ConnEvent("probe", "unreachable", "列表页 网络不可达 no route"),
            ConnEvents.fromProbe(ProbeResult.Unreachable("no route"), "列表页"))
    }

    @Test
    fun ledgerDropsRepeatedProbeCodesWithinTheWindowAndBatches() {
        var now = 0L
        // The ledger reads now through the clock lambda, so the assignments below move its time.
        val ledger = EventLedger(clock = { now }, dedupWindowMs = 600_000L, maxBufferedPerMachine = 60)
        val open = ConnEvents.probe("open", "a")
        assertTrue(ledger.record("pc", open))
        now = 540_000
        // At 540 000 ms, inside the 600 000 ms window, the same probe code for the same machine is
        // dropped. A different code, a different machine, or a non-probe event is kept, even when
        // repeated.
        assertFalse(ledger.record("pc", open))
        assertTrue(ledger.record("pc", ConnEvents.probe("timeout", "a")))
        assertTrue(ledger.record("other", open))
        assertTrue(ledger.record("pc", ConnEvents.connectOk(10, "s")))
        assertTrue(ledger.record("pc", ConnEvents.connectOk(10, "s")))
        now = 600_000
        // At exactly 600 000 ms the window has passed and the probe is kept again; 5 of the 6
        // calls for "pc" were kept.
        assertTrue(ledger.record("pc", open))
        assertEquals(5, ledger.size("pc"))

        // 5 + 70 events against a cap of 60 drops the 15 oldest, which leaves n10 first; take then
        // returns batches of 20 in order until the buffer is empty.
        repeat(70) { ledger.record("pc", ConnEvents.disconnect("n$it", null, null, null)) }
        assertEquals(60, ledger.size("pc"))
        val first = ledger.take("pc")
        assertEquals(20, first.size)
        assertEquals("n10", first.first().code)
        assertEquals(40, ledger.size("pc"))
        assertEquals(listOf(20, 20, 0), List(3) { ledger.take("pc").size })
    }

    @Test
    fun retryDelaysGrowWithJitterAndStayInBounds() {
        val policy = RetryPolicy()
        repeat(50) {
            // The ranges are ±25 % around 1 000, 2 000, 4 000 and 8 000 ms for attempts 0, 2, 3
            // and 9; repeating 50 times samples the jitter.
            assertTrue(policy.delayFor(0) in 750..1250)
            assertTrue(policy.delayFor(2) in 1500..2500)
            assertTrue(policy.delayFor(3) in 3000..5000)
            assertTrue(policy.delayFor(9) in 6000..10000)
        }
        // With no jitter the delay stops at 8 000 ms even at attempt 30, and a 10 ms initial delay
        // still gives 200 ms at attempt 1.
        assertEquals(8_000L, RetryPolicy(jitterRatio = 0.0).delayFor(30))
        assertEquals(200L, RetryPolicy(initialDelayMs = 10, jitterRatio = 0.0).delayFor(1))
    }
}
