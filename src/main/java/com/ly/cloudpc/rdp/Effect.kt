package com.ly.cloudpc.rdp

/** 画质面板里的一个效果开关：显示名、从设置读取、写回设置。 */
data class Effect(
    val label: String,
    val getter: (QualitySettings) -> Boolean,
    val setter: (QualitySettings, Boolean) -> QualitySettings,
)
