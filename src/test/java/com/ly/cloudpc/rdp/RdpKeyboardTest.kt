/*
 * Checks RdpKeyboard against a real LibWelneNia instance by reading that instance's log. sent()
 * keeps only core.input lines, strips everything up to "] - ", and returns only the lines added
 * since its previous call by remembering the count in seen. k() formats a virtual-key line the
 * same way, so expected lists compare directly. The tests cover sticky modifiers (armed for one
 * key or locked), combos and held keys, hardware keys, the IME connection's composition diffing,
 * and the panel's modifier colour across page switches.
 */
package com.ly.cloudpc.rdp

import android.view.KeyEvent
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.ly.cloudpc.rdp.RdpKeyboard.ModifierState
import com.welnenia.freerdpcore.services.LibWelneNia
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Key sequences as the native library receives them (its input log), from the keyboard and the IME connection. */
@RunWith(RobolectricTestRunner::class)
class RdpKeyboardTest {
    private val instance = LibWelneNia.newInstance()
    private val keyboard = RdpKeyboard(instance)
    private var seen = 0

    @After
    fun free() = LibWelneNia.freeInstance(instance)

    /** Input lines logged since the last call, e.g. "keyboard vk=0x041 down". */
    private fun sent(): List<String> {
        val all = LibWelneNia.getLog(instance).lines().filter { "core.input" in it }.map { it.substringAfter("] - ") }
        // drop(seen) works because the log only grows, so earlier lines keep their positions.
        return all.drop(seen).also { seen = all.size }
    }

    /**
     * The key code is padded to three hex digits, so 0x15B prints as vk=0x15B and 8 prints as
     * vk=0x008.
     */
    private fun k(vk: Int, down: Boolean) = "keyboard vk=0x%03X %s".format(vk, if (down) "down" else "up")

    @Test
    fun armedModifierAppliesToTheNextKeyLockedStaysDown() {
        // One toggle arms 160 (0xA0): its down goes out, the next tap is wrapped inside it, and
        // then it is released and returns to OFF.
        keyboard.toggleModifier(160)
        keyboard.tap(0x41)
        assertEquals(listOf(k(0xA0, true), k(0x41, true), k(0x41, false), k(0xA0, false)), sent())
        assertEquals(ModifierState.OFF, keyboard.modifierState(160))

        // A second toggle of the same modifier moves it from armed to LOCKED.
        keyboard.toggleModifier(162)
        keyboard.toggleModifier(162)
        assertEquals(ModifierState.LOCKED, keyboard.modifierState(162))
        keyboard.sendText("c中")
        // With a modifier down, a letter goes as its key (Ctrl+C); other characters as Unicode.
        assertEquals(
            listOf(k(0xA2, true), k(0x43, true), k(0x43, false), "unicode U+4E2D down", "unicode U+4E2D up"),
            sent(),
        )
        // An armed modifier is pressed at once, so cancelArmed sends its up right away;
        // releaseLocked then lifts the locked 0xA2.
        keyboard.toggleModifier(164)
        keyboard.cancelArmed()
        keyboard.releaseLocked()
        assertEquals(listOf(k(0xA4, true), k(0xA4, false), k(0xA2, false)), sent())
        assertEquals(ModifierState.OFF, keyboard.modifierState(162))
    }

    @Test
    fun combosHoldsAndHardwareKeysUseEncodedVks() {
        // 91 is 0x5B and appears as 0x15B, with 0x100 added, while the combo's letter key goes out
        // unchanged inside it.
        keyboard.combo(91, 0x44)
        assertEquals(listOf(k(0x15B, true), k(0x44, true), k(0x44, false), k(0x15B, false)), sent())
        // A repeated holdDown sends a second down; releaseAllHeld sends a single up, and the later
        // holdUp sends nothing because the key is no longer held.
        keyboard.holdDown(8)
        keyboard.holdDown(8)
        keyboard.releaseAllHeld()
        keyboard.holdUp(8)
        assertEquals(listOf(k(8, true), k(8, true), k(8, false)), sent())
        // DPAD_LEFT goes out as 0x125, which is 0x25 with 0x100 added.
        keyboard.onHardwareKey(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT))
        keyboard.onHardwareKey(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT))
        // BACK is not consumed (false) and logs nothing.
        assertEquals(false, keyboard.onHardwareKey(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        // A newline is sent as key 0x0D rather than as a Unicode character.
        keyboard.sendText("\n")
        assertEquals(listOf(k(0x125, true), k(0x125, false), k(0x0D, true), k(0x0D, false)), sent())
    }

    @Test
    fun inputConnectionReplacesOnlyTheChangedTailOfTheComposition() {
        val ic = RdpInputConnection(View(ApplicationProvider.getApplicationContext()), keyboard)
        ic.setComposingText("helo", 1)
        sent()
        // "helo" to "hello" share the prefix "hel", so one backspace removes "o" and then "l" and
        // "o" are typed.
        ic.setComposingText("hello", 1)
        assertEquals(listOf(k(8, true), k(8, false), "unicode U+006C down", "unicode U+006C up", "unicode U+006F down", "unicode U+006F up"), sent())
        // Committing the same text that is already composed sends nothing.
        ic.commitText("hello", 1)
        assertEquals(emptyList<String>(), sent())
        // After a commit the next composition starts fresh instead of replacing the committed text.
        ic.setComposingText("a", 1)
        // Two characters before the cursor are deleted as two backspaces.
        ic.deleteSurroundingText(2, 0)
        assertEquals(listOf("unicode U+0061 down", "unicode U+0061 up", k(8, true), k(8, false), k(8, true), k(8, false)), sent())
    }

    @Test
    fun switchingPagesDisarmsTheModifierAndRecoloursItsKey() {
        // The three trailing callbacks are no-ops; only the keyboard's state is checked.
        val panel = RdpKeyboardPanel(ApplicationProvider.getApplicationContext(), keyboard, {}, {}, {})
        // findViewsWithText matches substrings regardless of case, so the exact label is filtered
        // for.
        fun key(label: String) = ArrayList<View>().also { panel.findViewsWithText(it, label, View.FIND_VIEWS_WITH_TEXT) }
            .first { (it as TextView).text == label }
        val ctrl = key("Ctrl")
        fun colour() = (ctrl.background as GradientDrawable).color!!.defaultColor
        val off = colour()
        ctrl.performClick()
        assertNotEquals(off, colour())
        // Moving to the other page and back must disarm Ctrl (162) and restore its key's off
        // colour.
        key("扩展").performClick()
        key("字母").performClick()
        assertEquals(ModifierState.OFF, keyboard.modifierState(162))
        assertEquals(off, colour())
    }
}
