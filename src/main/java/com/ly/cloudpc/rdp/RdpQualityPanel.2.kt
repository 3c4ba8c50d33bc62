package com.ly.cloudpc.rdp

// 画质面板里的视觉效果开关：显示名、从设置读取、写回设置。
val EFFECTS: List<Effect> = listOf(
    Effect("壁纸", { it.wallpaper }, { s, v -> s.copy(wallpaper = v) }),
    Effect("主题", { it.themes }, { s, v -> s.copy(themes = v) }),
    Effect("字体", { it.fontSmoothing }, { s, v -> s.copy(fontSmoothing = v) }),
    Effect("合成", { it.composition }, { s, v -> s.copy(composition = v) }),
    Effect("拖窗", { it.windowDrag }, { s, v -> s.copy(windowDrag = v) }),
    Effect("动画", { it.menuAnimations }, { s, v -> s.copy(menuAnimations = v) }),
    Effect("压缩", { it.compression }, { s, v -> s.copy(compression = v) }),
    Effect("平滑缩放", { it.smoothScale }, { s, v -> s.copy(smoothScale = v) })
)
