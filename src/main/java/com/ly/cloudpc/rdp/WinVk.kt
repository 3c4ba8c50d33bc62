package com.ly.cloudpc.rdp

object WinVk {
    /** A-Z → VK 0x41-0x5A。字母部分是连续的，所以直接大写算出来。 */
    fun ofLetter(letter: Char): Int = 0x41 + (Character.toUpperCase(letter) - 'A')

    /** 0-9 → VK 0x30-0x39。 */
    fun ofDigit(digit: Char): Int = 0x30 + (digit - '0')

    /**
     * 把通用 VK 编成发送用的码：裸修饰键换成左侧形式，扩展键加 0x100 标记，其余原样返回。
     */
    fun encode(vk: Int): Int = when (vk) {
        // Bare modifiers carry no side, so they are sent as the left key.
        0x10 -> 0xA0 // 裸 VK_SHIFT → VK_LSHIFT
        0x11 -> 0xA2 // 裸 VK_CONTROL → VK_LCONTROL
        0x12 -> 0xA4 // 裸 VK_MENU → VK_LMENU
        // Bit 0x100 flags extended keys; e.g. DELETE 0x2E becomes 0x12E.
        0x13, 0x21, 0x22, 0x23, 0x24, 0x25, 0x26, 0x27, 0x28, // PAUSE/PGUP..DOWN
        0x2C, 0x2D, 0x2E,           // PRINT/INSERT/DELETE
        0x5B, 0x5C, 0x5D,           // WIN_L / WIN_R / APPS(菜单)
        0x6F,                       // NUM/
        0xA3, 0xA5 -> vk or 0x100   // RCTRL / RALT
        else -> vk
    }
}
