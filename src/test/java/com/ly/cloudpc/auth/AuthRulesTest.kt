/*
 * Pins AuthRules' messages and limits with concrete inputs: email trimming, format and length;
 * password length counted in UTF-8 bytes; control characters; common passwords and passwords equal
 * to the email name; six-digit codes; and the 60-second resend countdown.
 */
package com.ly.cloudpc.auth

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Input checks of the register / code / reset forms and the resend countdown. */
class AuthRulesTest {

    @Test
    fun emailChecks() {
        assertNull(AuthRules.emailProblem("  A@Ly.Test "))
        assertEquals("请填写邮箱", AuthRules.emailProblem("   "))
        assertEquals("邮箱格式不正确", AuthRules.emailProblem("a@b.c"))
        // 115 letters plus the 8 characters of "@ly.test" make 123, which must be rejected as too
        // long.
        assertEquals("邮箱太长", AuthRules.emailProblem("a".repeat(115) + "@ly.test"))
    }

    @Test
    fun passwordChecksCountBytesAndRejectWeakOrEmailNamePasswords() {
        // Four CJK characters are 12 UTF-8 bytes and pass the minimum of 8. Two of them are 6
        // bytes and fail it. Twenty-five are 75 bytes, which is over 72.
        assertNull(AuthRules.passwordProblem("云电脑密", "a@ly.test"))
        assertEquals("密码至少 8 位", AuthRules.passwordProblem("云电", "a@ly.test"))
        assertEquals("密码最多 72 位", AuthRules.passwordProblem("密".repeat(25), ""))
        assertEquals("密码里不能有控制字符", AuthRules.passwordProblem("abc\tdefgh", ""))
        assertEquals("这个密码太常见了，换一个", AuthRules.passwordProblem("PassWord1", ""))
        // The leading space and the case difference still match, so the email name is compared
        // after trimming and ignoring case.
        assertEquals("密码不能和邮箱名一样", AuthRules.passwordProblem("Zhangsan88", " zhangsan88@ly.test"))
    }

    @Test
    fun codeAndResendCountdown() {
        assertTrue(AuthRules.codeValid(" 012345 "))
        assertFalse(AuthRules.codeValid("12345a"))
        // Full-width digits fail, so only ASCII 0–9 count.
        assertFalse(AuthRules.codeValid("１２３４５６"))
        // A start of 0 gives 0 even at 5 000 ms, so 0 means nothing has been sent yet.
        assertEquals(0L, AuthRules.resendRemaining(0, 5_000))
        // Starting from 1 000 ms, the countdown shows 60 at 1 999, 1 at 60 999 and 0 at 61 000, so
        // leftover time in a 60 000 ms window rounds up to whole seconds.
        assertEquals(60L, AuthRules.resendRemaining(1_000, 1_999))
        assertEquals(1L, AuthRules.resendRemaining(1_000, 60_999))
        assertEquals(0L, AuthRules.resendRemaining(1_000, 61_000))
        assertEquals("42s 后重发", AuthRules.countdownLabel(42))
    }
}
