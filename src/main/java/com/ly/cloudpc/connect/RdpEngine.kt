package com.ly.cloudpc.connect

import com.ly.cloudpc.data.model.Credential

/**
 * RDP 引擎的抽象边界。
 */
interface RdpEngine {
    /** 引擎标识。 */
    val id: String

    /** 给用户看的引擎名。 */
    val name: String

    /** 引擎当前是否可用。 */
    fun isAvailable(): Boolean

    /** 用给定凭据和选项拉起一次会话。 */
    suspend fun launch(credential: Credential, options: RdpOptions): LaunchResult
}
