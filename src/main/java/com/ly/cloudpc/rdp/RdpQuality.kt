package com.ly.cloudpc.rdp

/**
 * Starting settings for each preset. The last flag keeps its constructor default for
 * every preset; CUSTOM keeps all constructor defaults.
 */
fun QualityPreset.baseSettings(): QualitySettings = when (this) {
    // Arguments are positional, so they follow the QualitySettings constructor's parameter order.
    // Reordering that constructor changes every preset without a type error.
    QualityPreset.ECONOMY -> QualitySettings(
        this,
        24, 1280,
        false, false, false,
        false, false, false,
        true, false, false,
    )
    QualityPreset.BALANCED -> QualitySettings(
        this,
        60, 1600,
        false, true, true,
        true, false, false,
        true, false, true,
    )
    QualityPreset.SHARP -> QualitySettings(
        this,
        60, 1920,
        true, true, true,
        true, true, true,
        true, false, true,
    )
    QualityPreset.OVERSEAS -> QualitySettings(
        this,
        15, 1024,
        false, false, true,
        false, false, false,
        true, false, false,
    )
    QualityPreset.CUSTOM -> QualitySettings(this)
}
