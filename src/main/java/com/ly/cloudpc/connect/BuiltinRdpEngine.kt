/*
 * Launches an RDP session through WelneNiaBridge and turns its asynchronous callbacks into a
 * single LaunchResult. launch checks availability, registers a callback that completes one
 * CompletableDeferred on onSessionReady or onSessionFailed, asks the bridge to connect, then waits
 * up to 20 s for that deferred. An exception or a false return from connect becomes Failed at
 * once, without waiting.
 */
package com.ly.cloudpc.connect

import com.ly.cloudpc.data.model.Credential
import com.ly.cloudpc.util.AppError
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 内置 RDP 引擎.
 *
 * 本类只负责调 [WelneNiaBridge] 建会话, 等待首个回调结果, 并带握手超时.
 */
class BuiltinRdpEngine(
    private val bridge: WelneNiaBridge,
) : RdpEngine {

    override val id: String = "builtin"
    override val name: String = "内置远程桌面引擎"

    /** 桥接未就绪或查询抛异常时视为不可用. */
    override fun isAvailable(): Boolean = runCatching { bridge.isReady }.getOrElse { false }

    override suspend fun launch(credential: Credential, options: RdpOptions): LaunchResult {
        if (!isAvailable()) return LaunchResult.Unavailable
        // A CompletableDeferred accepts only its first completion, so whichever callback fires
        // first decides the result and later calls are ignored.
        val result = CompletableDeferred<LaunchResult>()
        val cb = object : WelneNiaCallback {
            override fun onSessionReady() {
                result.complete(
                    LaunchResult.Started(
                        engineId = id,
                        engineName = name,
                        handoff = PasswordHandoff.NONE,
                    ),
                )
            }

            override fun onSessionFailed(reason: String, authFailure: Boolean) {
                // authFailure picks RdpAuthFailed with the raw reason; any other failure becomes
                // Unknown with an "RDP: " prefix.
                val error = if (authFailure) AppError.RdpAuthFailed(reason) else AppError.Unknown("RDP: $reason")
                result.complete(LaunchResult.Failed(error))
            }
        }
        val started = try {
            bridge.connect(credential, options, cb)
        } catch (t: Throwable) {
            return LaunchResult.Failed(AppError.Unknown("内置引擎异常: ${t.message}"))
        }
        // Returning here means a refused session never waits out the 20 s timeout.
        if (!started) {
            return LaunchResult.Failed(AppError.Unknown("内置引擎无法创建会话"))
        }
        // 等首个回调结果, 超时视为握手无响应.
        return withTimeoutOrNull(20_000L) { result.await() }
            ?: LaunchResult.Failed(AppError.Timeout("RDP 握手超时（无响应）"))
    }
}
