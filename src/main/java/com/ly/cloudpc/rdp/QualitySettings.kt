/*
 * Holds the remote desktop quality options and resolves them into effective values: `expanded()`
 * takes a preset's built-in settings and keeps only the user's `verboseLog`, or, for CUSTOM,
 * clamps the user's own values. The frame interval, the RDP argument list, the log level and the
 * bandwidth hint each call `expanded()` themselves, so they all read the same resolved values.
 * `toMap` writes the raw, unexpanded fields under "q_" keys, and `fromMap` reads them back with
 * defaults and clamping.
 */
package com.ly.cloudpc.rdp

/**
 * 远程桌面画质配置。
 *
 * 分层：
 *  - 普通用户：从 [QualityPreset] 里选一档，其余参数按档自动派生；
 *  - 进阶用户：档位选 [QualityPreset.CUSTOM]，手调每一个旋钮。
 *
 * 派生只在这里做一次（[expanded]）——帧间隔、RDP 启动参数、带宽预估都读同一份
 * 解析结果。持久化见 [toMap]/[fromMap]。
 */
data class QualitySettings(
    val preset: QualityPreset = QualityPreset.BALANCED,
    /** 目标帧率 */
    val fps: Int = 30,
    /** 长边上限（px，按比例缩） */
    val maxSide: Int = 1600,
    /** 桌面壁纸，默认关。 */
    val wallpaper: Boolean = false,
    /** 窗口边框/主题 */
    val themes: Boolean = true,
    /** 字体平滑（ClearType） */
    val fontSmoothing: Boolean = true,
    /** 桌面合成(Aero)：窗口阴影/半透叠加 */
    val composition: Boolean = true,
    /** 拖动时显示窗口内容（实时拖动） */
    val windowDrag: Boolean = false,
    /** 菜单/窗口动画 */
    val menuAnimations: Boolean = false,
    /** 传输压缩 */
    val compression: Boolean = true,
    /** RemoteFX 编码 */
    val remoteFx: Boolean = false,
    /** 本地平滑缩放 */
    val smoothScale: Boolean = true,
    /** 详细协议日志（排错用,平时关） */
    val verboseLog: Boolean = false
) {

    // ---------- 派生：档位 → 实际参数 ----------

    /** 把当前设置展开为"实际生效"的版本：预设档取档位内置参数，自定义取用户值。 */
    fun expanded(): QualitySettings =
        if (preset == QualityPreset.CUSTOM) sanitized()
        else preset.baseSettings().copy(verboseLog = verboseLog)

    /** 裁剪到合法区间，防止 0 帧率/离谱分辨率。 */
    fun sanitized(): QualitySettings = copy(
        fps = fps.coerceIn(10, 60),
        maxSide = maxSide.coerceIn(800, 1920)
    )

    /** 展开后实际采用的帧间隔（毫秒） */
    fun getFrameIntervalMs(): Long {
        // The extra clamp keeps the divisor in 10..60 whatever the preset's base fps is; integer
        // division then gives, for example, 1000 / 30 = 33 ms and 1000 / 60 = 16 ms.
        return 1000L / expanded().fps.coerceIn(10, 60)
    }

    /**
     * 经展开转换为 RDP 启动参数。
     */
    fun rdpArgs(): List<String> {
        val eff = expanded()
        val args = mutableListOf<String>()

        // Every toggle is always emitted, as "+name" when on and "-name" when off, so the list
        // always starts with these seven switches in this fixed order.
        args += flag("wallpaper", eff.wallpaper)
        args += flag("themes", eff.themes)
        args += flag("fonts", eff.fontSmoothing)
        args += flag("aero", eff.composition)
        args += flag("window-drag", eff.windowDrag)
        args += flag("menu-anims", eff.menuAnimations)
        args += flag("compression", eff.compression)

        // 日志级别
        args += "/log-level:${eff.logLevel()}"

        // RemoteFX：开启时要求 RFX 编码并使用图像模式；关掉时什么都不发。
        if (eff.remoteFx) {
            args += "+rfx"
            args += "/rfx-mode:image"
        }
        return args
    }

    /** 日志级别：详细模式给 TRACE，否则 INFO。 */
    fun logLevel(): String = if (expanded().verboseLog) "TRACE" else "INFO"

    /**
     * 当前分辨率下，单帧未压缩字节约多少、按当前帧率满帧的理论峰值带宽。
     *
     * 这是"如果每一帧都全屏更新、一点压缩都没有"的上限——**不是 RDP 的码率档位**，
     * 用来告诉用户量级，不要当成实际会占用的带宽。
     */
    fun bandwidthHint(width: Int, height: Int): String {
        val eff = expanded()
        // Four bytes per pixel, in units of 1024 × 1024 bytes; for example, 1920 × 1080 × 4 =
        // 8,294,400 bytes, which is about 7.9 MB.
        val frameMb = width.toDouble() * height * 4 / 1024.0 / 1024.0   // BGRA8
        // Continuing the example at 30 fps: 30 × 7.9 × 8 gives about 1898 Mbps, the full-frame
        // ceiling shown to the user.
        val peakMbps = eff.fps * frameMb * 8.0                            // 理论峰值,不是会真占的码率
        return "%dx%d · 单帧未压缩约 %.1f MB · 满帧峰值约 %.0f Mbps\n".format(
            width, height, frameMb, peakMbps) +
            "RDP 只发变化区域（静止时几乎不占带宽），上面是理论上限不是码率档位"
    }

    // ---------- 持久化 ----------

    /** 序列化为 Map。 */
    fun toMap(): Map<String, Any> = mapOf(
        "q_preset" to preset.name,
        "q_fps" to fps,
        "q_max_side" to maxSide,
        "q_wallpaper" to wallpaper,
        "q_themes" to themes,
        "q_fonts" to fontSmoothing,
        "q_composition" to composition,
        "q_window_drag" to windowDrag,
        "q_menu_anims" to menuAnimations,
        "q_compression" to compression,
        "q_remote_fx" to remoteFx,
        "q_smooth_scale" to smoothScale,
        "q_verbose_log" to verboseLog
    )

    companion object {
        /** 从 Map 反序列化；缺字段或类型不符时用默认值，结果经 [sanitized] 裁剪。 */
        fun fromMap(raw: Map<String, Any?>): QualitySettings {
            // The safe cast makes a missing key, a null, or a value of another type, such as the
            // string "true", fall back to the default instead of throwing.
            fun bool(key: String, def: Boolean): Boolean =
                (raw[key] as? Boolean) ?: def

            // Only a boxed Int passes this cast; a stored Long or Double falls back to the
            // default.
            fun int(key: String, def: Int): Int =
                (raw[key] as? Int) ?: def

            // Clamping here means a stored fps of 0 comes back as 10, and a maxSide of 4000 comes
            // back as 1920.
            return QualitySettings(
                preset       = QualityPreset.of(raw["q_preset"] as? String),
                fps          = int("q_fps", 30),
                maxSide      = int("q_max_side", 1600),
                wallpaper    = bool("q_wallpaper", false),
                themes       = bool("q_themes", true),
                fontSmoothing = bool("q_fonts", true),
                composition  = bool("q_composition", true),
                windowDrag   = bool("q_window_drag", false),
                menuAnimations = bool("q_menu_anims", false),
                compression  = bool("q_compression", true),
                remoteFx     = bool("q_remote_fx", false),
                smoothScale  = bool("q_smooth_scale", true),
                verboseLog   = bool("q_verbose_log", false)
            ).sanitized()
        }

        /** 进阶选项的可选值 */
        val FPS_CHOICES = listOf(15, 24, 30, 60)
        // Every value in these two choice lists lies inside the ranges used by `sanitized`, so any
        // choice survives clamping unchanged.
        val SIDE_CHOICES = listOf(1024, 1280, 1366, 1600, 1920)

        /** "+name" 开启 / "-name" 关闭 */
        fun flag(name: String, enabled: Boolean): String = if (enabled) "+$name" else "-$name"
    }
}
