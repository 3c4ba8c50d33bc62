/*
 * Turns taps, combos, held keys and text into LibWelneNia key events for one session instance.
 * Sticky modifiers live in modifiers: toggleModifier presses them, and each tap, combo, holdUp or
 * Unicode character ends with cancelArmed, which lifts the ARMED ones. held records keys pressed
 * by hardware ACTION_DOWN so the matching ACTION_UP, or releaseAllHeld, can lift them.
 */
package com.ly.cloudpc.rdp

import android.view.KeyEvent
import com.welnenia.freerdpcore.services.LibWelneNia

/**
 * 远程键盘：把 Windows VK（经 [WinVk.encode]）和 Unicode 字符发到会话 [instance]。
 *
 * 修饰键三态：点一下 ARMED（立即按下，下一个键发完后松开）→ 再点 LOCKED（一直按住）→ 再点 OFF（松开）。
 */
class RdpKeyboard(private val instance: Long) {

    enum class ModifierState { OFF, ARMED, LOCKED }

    /**
     * Holds only ARMED and LOCKED keys, absent means OFF; insertion order makes release() lift
     * them in the order pressed.
     */
    private val modifiers = LinkedHashMap<Int, ModifierState>()
    /** 经 [holdDown] 按住、还没 [holdUp] 的键。 */
    private val held = LinkedHashSet<Int>()

    fun modifierState(vk: Int): ModifierState = modifiers[vk] ?: ModifierState.OFF

    fun toggleModifier(vk: Int) {
        when (modifierState(vk)) {
            // The key goes down immediately, so the remote already sees it held when the next key
            // arrives.
            ModifierState.OFF -> { key(vk, true); modifiers[vk] = ModifierState.ARMED }
            ModifierState.ARMED -> modifiers[vk] = ModifierState.LOCKED
            ModifierState.LOCKED -> { modifiers.remove(vk); key(vk, false) }
        }
    }

    /** 按下再松开一个键；ARMED 的修饰键随之松开。 */
    fun tap(vk: Int) {
        key(vk, true)
        key(vk, false)
        // E.g. armed Ctrl then tap(C): Ctrl down, C down, C up, Ctrl up.
        cancelArmed()
    }

    /**
     * Each tap releases armed modifiers, so only the first backspace carries them; a count of zero
     * or less sends nothing.
     */
    fun tapBackspace(count: Int) = repeat(count) { tap(VK_BACK) }

    /** 组合键：依次按下，倒序松开。 */
    fun combo(vararg vks: Int) {
        vks.forEach { key(it, true) }
        // E.g. combo(Ctrl, Shift, Esc): Ctrl, Shift, Esc down, then Esc, Shift, Ctrl up.
        vks.reversed().forEach { key(it, false) }
        cancelArmed()
    }

    fun holdDown(vk: Int) {
        held += vk
        key(vk, true)
    }

    fun holdUp(vk: Int) {
        // An up without a recorded down is ignored, leaving armed modifiers armed.
        if (!held.remove(vk)) return
        key(vk, false)
        cancelArmed()
    }

    /**
     * 逐字发文本：换行发回车；有修饰键在按时字母数字按实键发（Ctrl+C 之类才生效），
     * 其余按 Unicode 发。
     */
    fun sendText(text: String) {
        text.codePoints().forEach { cp ->
            val c = if (cp < 0x80) cp.toChar() else ' '
            val vk = when (c) {
                in 'a'..'z', in 'A'..'Z' -> WinVk.ofLetter(c)
                in '0'..'9' -> WinVk.ofDigit(c)
                else -> 0
            }
            when {
                cp == '\n'.code -> tap(VK_RETURN)
                // Any ARMED or LOCKED modifier makes letters and digits go as real keys; spaces
                // and symbols stay Unicode.
                vk != 0 && modifiers.isNotEmpty() -> tap(vk)
                else -> {
                    LibWelneNia.sendUnicodeKeyEvent(instance, cp, true)
                    LibWelneNia.sendUnicodeKeyEvent(instance, cp, false)
                    cancelArmed()
                }
            }
        }
    }

    fun cancelArmed() = release(ModifierState.ARMED)

    fun releaseLocked() = release(ModifierState.LOCKED)

    fun releaseAllHeld() {
        // The set is cleared after the loop, not during it.
        held.forEach { key(it, false) }
        held.clear()
    }

    /** 实体键盘/输入法发来的按键：有 VK 的按下/松开照发，其余可打印字符按文本发。 */
    fun onHardwareKey(event: KeyEvent): Boolean {
        val vk = vkOf(event.keyCode)
        if (vk == 0) {
            val cp = event.unicodeChar
            // Returning false lets the activity pass the event to default handling.
            if (cp == 0) return false
            // Text goes out on ACTION_DOWN only; the matching ACTION_UP is consumed so the
            // character is not sent twice.
            if (event.action == KeyEvent.ACTION_DOWN) sendText(String(Character.toChars(cp)))
            return true
        }
        when (event.action) {
            KeyEvent.ACTION_DOWN -> holdDown(vk)
            KeyEvent.ACTION_UP -> holdUp(vk)
        }
        return true
    }

    private fun release(state: ModifierState) {
        // filterValues builds a copy, so removing from modifiers inside forEach is allowed.
        modifiers.filterValues { it == state }.keys.forEach {
            modifiers.remove(it)
            key(it, false)
        }
    }

    private fun key(vk: Int, down: Boolean) = LibWelneNia.sendKeyEvent(instance, WinVk.encode(vk), down)

    /**
     * Keycode ranges map by offset, e.g. KEYCODE_C gives 0x41 + 2 = 0x43 and KEYCODE_F5 gives 0x70
     * + 4 = 0x74; unmapped codes give 0.
     */
    private fun vkOf(keyCode: Int): Int = when (keyCode) {
        in KeyEvent.KEYCODE_A..KeyEvent.KEYCODE_Z -> 0x41 + (keyCode - KeyEvent.KEYCODE_A)
        in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> 0x30 + (keyCode - KeyEvent.KEYCODE_0)
        in KeyEvent.KEYCODE_F1..KeyEvent.KEYCODE_F12 -> 0x70 + (keyCode - KeyEvent.KEYCODE_F1)
        KeyEvent.KEYCODE_DEL -> VK_BACK
        KeyEvent.KEYCODE_TAB -> 0x09
        KeyEvent.KEYCODE_ENTER -> VK_RETURN
        KeyEvent.KEYCODE_ESCAPE -> 0x1B
        KeyEvent.KEYCODE_SPACE -> 0x20
        KeyEvent.KEYCODE_PAGE_UP -> 0x21
        KeyEvent.KEYCODE_PAGE_DOWN -> 0x22
        KeyEvent.KEYCODE_MOVE_END -> 0x23
        KeyEvent.KEYCODE_MOVE_HOME -> 0x24
        KeyEvent.KEYCODE_DPAD_LEFT -> 0x25
        KeyEvent.KEYCODE_DPAD_UP -> 0x26
        KeyEvent.KEYCODE_DPAD_RIGHT -> 0x27
        KeyEvent.KEYCODE_DPAD_DOWN -> 0x28
        KeyEvent.KEYCODE_INSERT -> 0x2D
        KeyEvent.KEYCODE_FORWARD_DEL -> 0x2E
        KeyEvent.KEYCODE_SHIFT_LEFT -> 0xA0
        KeyEvent.KEYCODE_SHIFT_RIGHT -> 0xA1
        KeyEvent.KEYCODE_CTRL_LEFT -> 0xA2
        KeyEvent.KEYCODE_CTRL_RIGHT -> 0xA3
        KeyEvent.KEYCODE_ALT_LEFT -> 0xA4
        KeyEvent.KEYCODE_ALT_RIGHT -> 0xA5
        KeyEvent.KEYCODE_META_LEFT -> 0x5B
        KeyEvent.KEYCODE_META_RIGHT -> 0x5C
        else -> 0
    }

    companion object {
        const val VK_BACK = 0x08
        const val VK_RETURN = 0x0D
    }
}
