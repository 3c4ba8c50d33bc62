package com.ly.cloudpc.rdp

/**
 * 一个软键盘按键的描述。
 *
 *  - [label] 面板上显示的字符串。
 *  - [vk] 按键的 Windows VK 码(0 表示非实键,如「扩展」)。
 *  - [weight] 行内宽度权重;默认 1f,宽键给 1.5f/1.7f 等。
 *  - [repeat] 是否为可长按连发的键(退格、方向键)。
 *  - [modifier] 是否为修饰键(Shift/Ctrl/Alt/Win)。
 *  - [glyphFallback] 当 UI 字体缺字形时的兜底文字。
 *  - [action] 非按键动作(如切换页面)。
 */
data class RdpKey(
    val label: String,
    val vk: Int = 0,
    val weight: Float = 1f,
    val repeat: Boolean = false,
    val modifier: Boolean = false,
    val glyphFallback: String = "",
    val action: RdpKeyAction = RdpKeyAction.NONE,
)
