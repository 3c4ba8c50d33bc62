package com.ly.cloudpc.connect

/**
 * 与 RDP 会话相关的调用方可调选项。
 */
data class RdpOptions(
    val desktopWidth: Int = 1280,
    val desktopHeight: Int = 720,
    val fullscreen: Boolean = true,
    val audioEnabled: Boolean = true,
)
