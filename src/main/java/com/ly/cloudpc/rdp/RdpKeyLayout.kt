/*
 * Defines the five rows of the main on-screen keyboard panel as RdpKey lists, top to bottom, and
 * each key pairs a label with a VK code, a relative width weight and flags. mainRows is built once
 * when the object is first used, while each rowN function returns a new list on every call. Letter
 * runs come from letters, digits come from WinVk.ofDigit, and the other codes are literal.
 * Backspace and the four arrows repeat on long press, and Shift, Ctrl, Alt and Win are modifiers.
 * The 扩展 key keeps vk 0 and carries TOGGLE_PAGE instead.
 */
package com.ly.cloudpc.rdp

/**
 * 主键盘布局:五行,数字行、三行字母行和底部特殊键行。
 *
 *  - 方向键与退格配 repeat=true。
 *  - vk 为 Windows 虚拟键码。
 */
object RdpKeyLayout {

    /** 主面板的全部行。 */
    val mainRows: List<List<RdpKey>> = listOf(
        row1(),
        row2(),
        row3(),
        row4(),
        row5(),
    )

    /** 第 1 行:数字 + 退格。 */
    fun row1(): List<RdpKey> = listOf(
        RdpKey("`",  vk = 192),
        RdpKey("1",  vk = WinVk.ofDigit('1')),
        RdpKey("2",  vk = WinVk.ofDigit('2')),
        RdpKey("3",  vk = WinVk.ofDigit('3')),
        RdpKey("4",  vk = WinVk.ofDigit('4')),
        RdpKey("5",  vk = WinVk.ofDigit('5')),
        RdpKey("6",  vk = WinVk.ofDigit('6')),
        RdpKey("7",  vk = WinVk.ofDigit('7')),
        RdpKey("8",  vk = WinVk.ofDigit('8')),
        RdpKey("9",  vk = WinVk.ofDigit('9')),
        RdpKey("0",  vk = WinVk.ofDigit('0')),
        RdpKey("-",  vk = 189),
        RdpKey("=",  vk = 187),
        RdpKey("\u232B", vk = 8, weight = 1.5f, repeat = true, glyphFallback = "退格"),
    )

    /** 第 2 行:Tab + qwerty + [ ] \。 */
    fun row2(): List<RdpKey> = listOf(
        RdpKey("Tab", vk = 9, weight = 1.5f),
    ) + letters("qwertyuiop") + listOf(
        RdpKey("[",  vk = 219),
        RdpKey("]",  vk = 221),
        RdpKey("\\", vk = 220, weight = 1.2f),
    )

    /** 第 3 行:Shift + asdf + ; ' + 回车。 */
    fun row3(): List<RdpKey> = listOf(
        RdpKey("\u21E7", vk = 160, weight = 1.6f, modifier = true, glyphFallback = "大写"),
    ) + letters("asdfghjkl") + listOf(
        RdpKey(";",  vk = 186),
        RdpKey("'",  vk = 222),
        RdpKey("⏎", vk = 13, weight = 1.6f, glyphFallback = "回车"),
    )

    /** 第 4 行:Ctrl + zxcv + ,./ + 上箭头。 */
    fun row4(): List<RdpKey> = listOf(
        RdpKey("Ctrl", vk = 162, weight = 1.7f, modifier = true),
    ) + letters("zxcvbnm") + listOf(
        RdpKey(",",  vk = 188),
        RdpKey(".",  vk = 190),
        RdpKey("/",  vk = 191),
        RdpKey("↑", vk = 38, weight = 1.2f, repeat = true, glyphFallback = "上"),
    )

    /** 第 5 行(底部特殊键行 + 方向键)。 */
    fun row5(): List<RdpKey> = listOf(
        RdpKey("Alt", vk = 164, weight = 1.3f, modifier = true),
        RdpKey("Win", vk = 91, weight = 1.3f, modifier = true),
        RdpKey("空格", vk = 32, weight = 4.4f),
        RdpKey("扩展", weight = 1.4f, action = RdpKeyAction.TOGGLE_PAGE),
        RdpKey("Esc", vk = 27, weight = 1.2f),
        RdpKey("←", vk = 37, weight = 1.2f, repeat = true, glyphFallback = "左"),
        RdpKey("↓", vk = 40, weight = 1.2f, repeat = true, glyphFallback = "下"),
        RdpKey("→", vk = 39, weight = 1.2f, repeat = true, glyphFallback = "右"),
    )

    /**
     * Maps each character of legend, in order, to a key labelled with that single character, with
     * default weight and flags. For example, "zxcvbnm" yields seven keys, and an empty legend
     * yields an empty list.
     */
    fun letters(legend: String): List<RdpKey> = legend.map { c ->
        RdpKey(c.toString(), vk = WinVk.ofLetter(c))
    }
}
