/*
 * of() matches the exact, case-sensitive enum name, so a stored "SHARP" restores SHARP but "sharp"
 * gives BALANCED.
 */
package com.ly.cloudpc.rdp

/** 画质档位；[label] 是面板上的显示名，参数见 [baseSettings]。 */
enum class QualityPreset(val label: String) {
    ECONOMY("省流量"),
    BALANCED("均衡"),
    SHARP("清晰"),
    OVERSEAS("海外"),
    CUSTOM("自定义");

    companion object {
        /** 按名字取档位；空或不认识的名字回落到 [BALANCED]。 */
        fun of(name: String?): QualityPreset = entries.firstOrNull { it.name == name } ?: BALANCED
    }
}
