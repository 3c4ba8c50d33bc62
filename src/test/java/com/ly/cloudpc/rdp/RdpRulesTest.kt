/*
 * Exercises pure functions with no Android runtime. It covers QualitySettings expansion into
 * effective values and RDP arguments, and map persistence with fallbacks. It also covers how
 * RdpDisconnectHint reads the library's log text and TouchFeel's gesture arithmetic. The values
 * checked are exact, so any change to preset tables, thresholds or wording shows up here.
 */
package com.ly.cloudpc.rdp

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pure rules of the session panels: quality presets and arguments, disconnect hints, touch feel. */
class RdpRulesTest {

    @Test
    fun presetsOverrideUserTogglesButKeepVerboseLog() {
        // The user asks for 60 fps, wallpaper and RemoteFX under ECONOMY; the preset's values
        // replace them.
        val user = QualitySettings(preset = QualityPreset.ECONOMY, fps = 60, wallpaper = true, remoteFx = true, verboseLog = true)
        val eff = user.expanded()
        assertEquals(24, eff.fps)
        assertEquals(1280, eff.maxSide)
        assertFalse(eff.wallpaper || eff.remoteFx || eff.themes)
        // verboseLog is not part of the preset and passes through.
        assertTrue(eff.verboseLog)
        // The argument list ends with /log-level:TRACE because verboseLog is on.
        assertEquals(
            listOf("-wallpaper", "-themes", "-fonts", "-aero", "-window-drag", "-menu-anims", "+compression", "/log-level:TRACE"),
            user.rdpArgs(),
        )
        // 1000 ms / 24 fps = 41.67, truncated to 41.
        assertEquals(41L, user.getFrameIntervalMs())
        // CUSTOM keeps the user's values, clamped; RemoteFX on adds the codec arguments.
        val custom = QualitySettings(preset = QualityPreset.CUSTOM, fps = 500, maxSide = 100, remoteFx = true)
        assertEquals(60 to 800, custom.expanded().let { it.fps to it.maxSide })
        assertEquals(listOf("/log-level:INFO", "+rfx", "/rfx-mode:image"), custom.rdpArgs().takeLast(3))
        // baseSettings keeps the preset it came from.
        assertEquals(QualityPreset.SHARP, QualityPreset.SHARP.baseSettings().preset)
    }

    @Test
    fun fromMapRoundTripsAndFallsBackOnMissingOrWrongTypes() {
        val s = QualitySettings(preset = QualityPreset.CUSTOM, fps = 15, maxSide = 1366, windowDrag = true, smoothScale = false)
        // toMap and fromMap round-trip every field, including CUSTOM values.
        assertEquals(s, QualitySettings.fromMap(s.toMap()))
        // "ULTRA" is not a preset and falls back to BALANCED, fps 5 is raised to 10, and a Long
        // 1600 is accepted for maxSide. A string for the themes boolean is ignored, so the default
        // true stays.
        val odd = QualitySettings.fromMap(mapOf("q_preset" to "ULTRA", "q_fps" to 5, "q_max_side" to 1600L, "q_themes" to "no"))
        assertEquals(QualityPreset.BALANCED, odd.preset)
        assertEquals(10, odd.fps)
        assertEquals(1600, odd.maxSide)
        assertTrue(odd.themes)
        // A null name also gives BALANCED.
        assertEquals(QualityPreset.BALANCED, QualityPreset.of(null))
    }

    @Test
    fun disconnectHintTakesTheHighestTierAndLastMatch() {
        // The ultimatum reason ranks above both ERRCONNECT lines, even though the DNS line comes
        // later.
        val log = """
            ERRCONNECT_CONNECT_FAILED
            [rdp_set_error_info]: ERRINFO_NOT_IN_TABLE [0x00000001]
            DisconnectProviderUltimatum: reason: 2
            ERRCONNECT_DNS_NAME_NOT_FOUND
        """.trimIndent()
        // The untranslated ERRINFO falls through to the ultimatum tier.
        assertEquals("远程主机网络断开", RdpDisconnectHint.explain(log))
        // An ERRCONNECT code with no translation is quoted in the generic failure text.
        assertEquals("远程连接失败（WelneNia: ERRCONNECT_NEW_CODE）", RdpDisconnectHint.explain("x ERRCONNECT_NEW_CODE"))
        // LogonErrorInfo with Type 0xFFFFFFFE and Data 1 is explained as wrong credentials, while
        // Type 1 gives no hint (null).
        assertEquals(
            "远程主机：用户名或密码错误",
            RdpDisconnectHint.explain("LogonErrorInfo: Data: 0x00000001 Type: 0xFFFFFFFE"),
        )
        assertNull(RdpDisconnectHint.explain("LogonErrorInfo: Data: 0x00000001 Type: 0x00000001"))
        // The result depends on which ERRCONNECT code comes last: LOGON_FAILURE counts only when
        // it is the final one.
        assertTrue(RdpDisconnectHint.isCredentialRejection("ERRCONNECT_CONNECT_FAILED ERRCONNECT_LOGON_FAILURE"))
        assertFalse(RdpDisconnectHint.isCredentialRejection("ERRCONNECT_LOGON_FAILURE ERRCONNECT_CONNECT_FAILED"))
        // AUTHENTICATION_FAILED alone is not treated as a credential rejection.
        assertFalse(RdpDisconnectHint.isCredentialRejection("ERRCONNECT_AUTHENTICATION_FAILED"))
        // With 0 as the first argument, a wrong-password code does not stop retries; with 1, a
        // LogonErrorInfo of Data 0x0B does.
        assertFalse(RdpDisconnectHint.shouldStopRetrying(0, "ERRCONNECT_WRONG_PASSWORD", null))
        assertTrue(RdpDisconnectHint.shouldStopRetrying(1, null, "LogonErrorInfo: Data: 0x0000000B Type: 0xFFFFFFFE"))
    }

    @Test
    fun touchFeelLocksAxisStepsWheelAndDecaysFling() {
        // At threshold 4, a movement of 3 stays NONE, and 5 against -5 of equal size gives
        // VERTICAL.
        assertEquals(SwipeAxis.NONE, TouchFeel.axisOf(3f, -3f, 4f))
        assertEquals(SwipeAxis.VERTICAL, TouchFeel.axisOf(5f, -5f, 4f))
        // Once HORIZONTAL is locked, a larger movement on the other axis keeps it.
        assertEquals(SwipeAxis.HORIZONTAL, TouchFeel.lockAxis(SwipeAxis.HORIZONTAL, 0f, 50f, 4f))
        // A delta of -35 over step 10 with limit 3 gives 3 notches that consume 30, flagged true;
        // with limit 0, a delta of 35 gives one notch of 10, flagged false.
        assertEquals(TouchFeel.WheelStep(3, true, 30f), TouchFeel.wheelStep(-35f, 10f, 3))
        assertEquals(TouchFeel.WheelStep(1, false, 10f), TouchFeel.wheelStep(35f, 10f, 0))
        // A delta of 9, below the step of 10, yields no notch.
        assertEquals(0, TouchFeel.wheelStep(9f, 10f, 3).notches)
        val fling = TouchFeel.fling(0.5f, 10f)
        // Velocity 0.5 gives a decaying run of ticks, 2 then five 1s, and is not forward.
        assertArrayEquals(intArrayOf(2, 1, 1, 1, 1, 1), fling.ticks)
        assertFalse(fling.forward)
        // Velocity 0.3 yields no ticks at all.
        assertTrue(TouchFeel.fling(0.3f, 10f).isEmpty)
        // A fling of -100 totals 22 ticks.
        assertEquals(22, TouchFeel.fling(-100f, 10f).ticks.sum())
        assertEquals(1f, TouchFeel.smoothedVelocity(0f, 30f, 10L), 1e-6f)
        // With a zero time delta, the previous velocity 2 is returned unchanged.
        assertEquals(2f, TouchFeel.smoothedVelocity(2f, 30f, 0L), 1e-6f)
    }
}
