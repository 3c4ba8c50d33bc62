/*
 * Turns soft-keyboard IME edits into remote keystrokes and keeps a local mirror of the typed text,
 * so a changed composition costs only the needed backspaces plus the new tail. setComposingText
 * and commitText both go through replaceComposing, which diffs against the last compLen mirrored
 * chars. Commit, finish, delete, backspace and editor actions zero compLen so the next composition
 * starts fresh.
 */
package com.ly.cloudpc.rdp

import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.BaseInputConnection

/**
 * 把 Android 软键盘的 IME 提交流翻译成"精确退格 + 重打新文本"。
 *
 *   - 用一个 [compLen] 字段跟踪"输入法当前正拼到的长度"(跨手势持久)。
 *   - commit / setComposingText 由 [replaceComposing] 统一处理:
 *     只退掉与新文本不同的部分,再补打新文本的尾巴。
 *   - 退格键、删除周围文本、回车直接作为击键发到远程。
 */
class RdpInputConnection(
    editorView: View,
    private val keyboard: RdpKeyboard,
) : BaseInputConnection(editorView, true) {

    /** 本地镜像:仅用于 [replaceComposing] 比对公共前缀,跟着文本操作方法被动维护。 */
    private val local = StringBuilder()

    /** 当前在 IME 编辑框里、整段 composing 区域的长度(字符数)。 */
    private var compLen = 0

    override fun commitText(text: CharSequence, newCursorPosition: Int): Boolean {
        replaceComposing(text)
        // Zeroing ends the composition, so the committed text stays in the mirror and the next
        // update appends rather than diffing against it.
        compLen = 0
        return true
    }

    override fun setComposingText(text: CharSequence, newCursorPosition: Int): Boolean {
        // compLen is left at the new text's length, so the next update diffs against it.
        replaceComposing(text)
        return true
    }

    override fun finishComposingText(): Boolean {
        compLen = 0
        return true
    }

    override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
        if (beforeLength > 0) {
            keyboard.tapBackspace(beforeLength)
            // Clamped at zero because the IME may ask to delete more than the mirror holds.
            local.setLength((local.length - beforeLength).coerceAtLeast(0))
        }
        compLen = 0
        return true
    }

    override fun sendKeyEvent(event: KeyEvent): Boolean {
        // 1) 退格直接当成一次退格(VK_BACK)发到远程。
        if (event.keyCode == KeyEvent.KEYCODE_DEL && event.action == KeyEvent.ACTION_DOWN) {
            keyboard.tap(RdpKeyboard.VK_BACK)
            if (local.isNotEmpty()) local.setLength(local.length - 1)
            compLen = 0
            return true
        }
        // 2) 其余硬键交给键盘处理,未处理的走默认逻辑。
        if (keyboard.onHardwareKey(event)) return true
        // Reached only for events that onHardwareKey declines, including the key-up of delete.
        return super.sendKeyEvent(event)
    }

    override fun performEditorAction(actionCode: Int): Boolean {
        compLen = 0
        // Every action code becomes a single return keystroke.
        keyboard.tap(RdpKeyboard.VK_RETURN); return true
    }

    fun reset() {
        local.setLength(0); compLen = 0
    }

    /**
     * 把远程的 composing 区间替换成 [desired]:
     *  - 取本地镜像末尾 [compLen] 个字符作为上一段 composing 文本;
     *  - 与 [desired] 比较公共前缀,只退掉上一段中公共前缀之后的字符,
     *    再把 [desired] 在公共前缀之后的尾巴发出去。
     */
    fun replaceComposing(desired: CharSequence) {
        val desiredStr = desired.toString()
        // previous is empty when compLen is 0 or exceeds the mirror after deletions, so the whole
        // desired text is then sent without backspaces.
        val previous = if (compLen in 1..local.length) local.substring(local.length - compLen) else ""
        val common = previous.zip(desiredStr).takeWhile { (a, b) -> a == b }.size
        val backs = previous.length - common
        if (backs > 0) {
            // Example: mirror "hello" with compLen 3 gives previous "llo". Desired "lp" shares 1
            // char, so 2 backspaces leave "hel", "p" is sent, the mirror becomes "help" and
            // compLen becomes 2.
            keyboard.tapBackspace(backs)
            local.setLength(local.length - backs)
        }
        val addStr = desiredStr.substring(common)
        if (addStr.isNotEmpty()) {
            keyboard.sendText(addStr)
            local.append(addStr)
        }
        compLen = desiredStr.length
    }
}
