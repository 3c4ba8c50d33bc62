package com.ly.cloudpc.connect

import com.ly.cloudpc.util.AppError

/** [RdpEngine.launch] 的结果。 */
sealed interface LaunchResult {
    /** 会话已拉起。 */
    data class Started(
        val engineId: String,
        val engineName: String,
        val handoff: PasswordHandoff,
    ) : LaunchResult

    /** 引擎试过但失败。 */
    data class Failed(val error: AppError) : LaunchResult

    /** 引擎不可用，调用方试下一个。 */
    data object Unavailable : LaunchResult
}
