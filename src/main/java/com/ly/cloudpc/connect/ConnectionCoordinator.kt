/*
 * Runs one connect attempt to a cloud PC or a locally stored machine and publishes its progress as
 * a StateFlow. connect() launches a job in the given scope that runs doConnect: obtainCredential
 * reads the local store or gets a cached or new ticket, with ready polling and retries; then
 * preflightProbe checks the address, and launchWithFallback tries the engines in order. connect()
 * turns errors into Failed states. The busy flag and job are shared with cancel(), which resets
 * them and the state at once. A cloud PC that was not launched is released, and a launched one has
 * its cached credential dropped.
 */
package com.ly.cloudpc.connect

import com.ly.cloudpc.data.local.LocalMachineStore
import com.ly.cloudpc.data.local.SettingsStore
import com.ly.cloudpc.data.model.Credential
import com.ly.cloudpc.data.model.PcSummary
import com.ly.cloudpc.data.remote.CloudPcApi
import com.ly.cloudpc.data.remote.createTicket
import com.ly.cloudpc.data.remote.release
import com.ly.cloudpc.security.CredentialMemoryCache
import com.ly.cloudpc.util.ApiResult
import com.ly.cloudpc.util.AppError
import com.ly.cloudpc.util.ConnectException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 把"一键连接"编排成状态机：
 *
 *   Idle → Preparing(取凭据) → Preparing(探测) → Launching(引擎兜底)
 *        → Launched | Failed
 *
 * 设计要点：
 *  - 单飞：同一时刻只允许一个连接流程进行中，重复点击被忽略。
 *  - 跑在传入的协程作用域里（[scope]），与 ViewModel 解耦。取消只在用户显式点取消时发生。
 *  - 不可把 [CancellationException] 当成"连接异常"吞掉（它是协程取消信号，会破坏
 *    结构化并发）。统一的兜底 catch 直接 rethrow Cancellation，其余归到 Failed。
 */
class ConnectionCoordinator(
    private val api: CloudPcApi,
    private val credentialCache: CredentialMemoryCache,
    private val localMachines: LocalMachineStore,
    private val engines: List<RdpEngine>,
    private val settings: SettingsStore,
    private val scope: CoroutineScope,
    /** 连接排障事件上报口。 */
    private val events: EventReporter,
) {

    /**
     * Only this class writes the state; callers see the read-only view below.
     */
    private val _state = MutableStateFlow<ConnectState>(ConnectState.Idle)
    val state: StateFlow<ConnectState> = _state.asStateFlow()

    private val busy = AtomicBoolean(false)
    /**
     * Kept so cancel() can stop the running attempt. It is not cleared when a job ends on its own,
     * and cancelling a finished job does nothing.
     */
    private var job: Job? = null

    /**
     * 发起（或重试）连接。[trigger] 标明来源，决定凭据复用策略。
     * 已有进行中的流程时忽略本次调用。
     */
    fun connect(pc: PcSummary, trigger: Trigger) {
        // Single-flight gate. It is cleared in the job's finally and in cancel(), so every path
        // out reopens it. A job that cancel() stopped leaves the gate and the state alone: cancel()
        // has reset both, and they may already belong to a newer attempt.
        if (!busy.compareAndSet(false, true)) return
        job = scope.launch {
            try {
                doConnect(pc, trigger)
            } catch (e: ConnectException) {
                if (isActive) _state.value = ConnectState.Failed(e.error, pc.id, pc.name)
            } catch (e: CancellationException) {
                // 协程取消：不要吞，否则结构化并发失效
                if (isActive) _state.value = ConnectState.Idle
                throw e
            } catch (t: Throwable) {
                if (isActive) _state.value = ConnectState.Failed(
                    AppError.Unknown("${t.javaClass.simpleName}: ${t.message}"), pc.id, pc.name
                )
            } finally {
                // When the job was cancelled, isActive is false, so the flag cancel() already
                // cleared is not touched again here.
                if (isActive) busy.set(false)
            }
        }
    }

    /** 用户手动中止本次连接。 */
    fun cancel() {
        // Calling this while idle still clears the flag and sets Idle.
        job?.cancel()
        job = null
        // The flag is cleared here at once, not in the cancelled job's finally, so a new connect()
        // can start while the old job is still unwinding.
        busy.set(false)
        _state.value = ConnectState.Idle
    }

    /** 让非进行中的状态（如 Launched/Failed）回到 Idle。 */
    fun reset() {
        // While the state reports isBusy, this does nothing, so a running attempt is never hidden;
        // use cancel() for that.
        if (!_state.value.isBusy) _state.value = ConnectState.Idle
    }

    private suspend fun doConnect(pc: PcSummary, trigger: Trigger) {
        // ---- 1. 取凭据（云端 / 本地共用这一条入口）----
        _state.value = ConnectState.Preparing("正在获取连接凭据…")
        // preflightProbe treats a null machineId as a direct connection, so local machines are
        // probed as direct.
        val credential = obtainCredential(pc, trigger)
            .copy(machineId = if (!pc.isLocal) pc.id else null)  // 排障事件按机器分组；本地机器不带 id

        // ---- 以下连接流程套 try/catch：拉起成功则保留，失败才释放 ----
        var launched = false
        // Kept outside the try so the catch can merge the probe hint into the error.
        var probeHint: String? = null
        try {
        // ---- 2. 连接前探测 ----
        probeHint = preflightProbe(credential)
        // 探测没通也照样去连，提示只作排障线索。
        if (probeHint != null) {
            _state.value = ConnectState.Preparing("端口探测没通过，仍然尝试建立连接…")
        }

        // ---- 3. 交给连接引擎（带兜底：主引擎不可用/失败时按顺序试兜底）----
        _state.value = ConnectState.Launching(pc.name)
        when (val launch = launchWithFallback(credential)) {
            is LaunchResult.Started -> {
                launched = true // 成功拉起，留在 Launched 页
                // Later connects to this PC with any trigger will request a new ticket rather than
                // reuse this one.
                credentialCache.invalidate(pc.id) // 凭据用掉就作废
                _state.value = ConnectState.Launched(
                    pc.name, launch.engineName,
                    passwordInClipboard = launch.handoff == PasswordHandoff.CLIPBOARD,
                )
            }
            is LaunchResult.Failed -> throw ConnectException(launch.error)
            LaunchResult.Unavailable -> throw ConnectException(AppError.EngineUnavailable())
        }
        } catch (t: Throwable) {
            // 没拉起的云端电脑要释放；不可取消，保证取消时也能发出
            if (!launched && !pc.isLocal) {
                // Release errors are swallowed so that the original failure t is still the one
                // rethrown.
                withContext(NonCancellable) { runCatching { api.release(pc.id) } }
            }
            // 把服务端警告和探测提示合进错误文案
            val warning = credential.serverWarning.orEmpty().takeIf { it.isNotBlank() }
            val hint = probeHint.orEmpty().takeIf { it.isNotBlank() }
            // For example, warning "A" and hint "B" give "A B". If both are blank, the error
            // passes through unchanged.
            val combined = listOfNotNull(warning, hint).joinToString(" ")
            // Only ConnectException is wrapped; any other throwable is rethrown as is and reaches
            // connect()'s catch for unknown errors.
            if (combined.isNotEmpty() && t is ConnectException) {
                throw ConnectException(
                    AppError.ProbeClue(t.error, combined)
                )
            }
            throw t
        }
    }

    // ---- 取凭据：本地机器读本机存储；云端走 createTicket（带就绪轮询 + 瞬时错误重试）----
    private suspend fun obtainCredential(pc: PcSummary, trigger: Trigger): Credential {
        if (pc.isLocal) {
            // A missing record cannot be retried, so it fails at once with no release call,
            // because the PC is local.
            val m = localMachines.find(pc.id)
                ?: throw ConnectException(AppError.Unknown("这台机器的记录已在本机删除，请重新添加"))
            // 本地机器凭据给 2 分钟有效期
            return Credential(
                host = m.host, port = m.port, username = m.username, password = m.password,
                domain = m.domain, security = m.security,
                expiresAt = System.currentTimeMillis() + 120_000L,
                ticketId = null, displayName = pc.name,
            )
        }

        // RETRY_CREDENTIAL 必须拿全新凭据，避免拿到旧票据；其余来源优先复用缓存。
        if (trigger == Trigger.RETRY_CREDENTIAL) {
            credentialCache.invalidate(pc.id)
        } else {
            // The cached credential still gets the current name, in case the PC was renamed since
            // it was cached.
            credentialCache.get(pc.id)?.let { return it.copy(displayName = pc.name) }
        }

        val retry = RetryPolicy(maxAttempts = 4)
        // Not-ready polls and transient errors are counted separately, so a PC that is starting up
        // does not use up the transient retry budget.
        var transientAttempts = 0
        var readyAttempts = 0
        while (true) {
            when (val r = api.createTicket(pc.id)) {
                is ApiResult.Ok -> {
                    // The credential is stored with the display name already applied, so a later
                    // cache hit returns the same shape.
                    val cred = r.value.copy(displayName = pc.name)
                    credentialCache.put(pc.id, cred)
                    return cred
                }
                is ApiResult.Err -> {
                    val e = r.error
                    // Each poll raises readyAttempts before waiting. After 15 waits, the 16th
                    // not-ready answer ends the attempt.
                    if (e is AppError.PcNotReady) {
                        // 机器正在启动：定时轮询，就绪后自动继续
                        if (readyAttempts >= PC_READY_POLL_ATTEMPTS) {
                            throw ConnectException(AppError.PcNotReady(
                                "云电脑启动超时，请到网页控制台确认实例状态后重试。"
                            ))
                        }
                        readyAttempts++
                        _state.value = ConnectState.WaitingForPc(
                            readyAttempts, PC_READY_POLL_ATTEMPTS, e.userMessage
                        )
                        delay(PC_READY_POLL_INTERVAL_MS)
                        continue
                    }
                    // Non-retryable errors fail on the first occurrence.
                    if (!e.retryable) throw ConnectException(e)
                    // With maxAttempts 4, the first three transient errors each wait
                    // delayFor(1..3), and the fourth fails, so createTicket runs at most four
                    // times for this cause.
                    transientAttempts++
                    if (transientAttempts >= retry.maxAttempts) throw ConnectException(e)
                    val wait = retry.delayFor(transientAttempts)
                    _state.value = ConnectState.Preparing(
                        "${e.title}，${(wait / 1000).coerceAtLeast(1)} 秒后重试（第 $transientAttempts 次）…"
                    )
                    delay(wait)
                }
            }
        }
    }

    /**
     * 连接前的地址探测。探不通时返回一行排障建议，但调用方照样去连接
     * （结果只做排障线索、不做放行闸门）。探测结果作为排障事件上报；
     * 本地机器无 machineId，按直连处理。
     * 返回建议文案，可为 null。
     */
    private suspend fun preflightProbe(credential: Credential): String? {
        // A non-blank server warning only changes the status text here; doConnect adds it to the
        // error message.
        val warn = credential.serverWarning
        _state.value = ConnectState.Preparing(
            if (!warn.isNullOrBlank()) {
                "其他用户报告过这台连不上，正在检测连接地址…"
            } else {
                "正在检测连接地址…"
            }
        )
        val result = MachineProbe.probe(credential.host, credential.port, 3000)
        // 每次探测上报一条连接排障事件
        events.report(
            credential.machineId,
            ConnEvents.fromProbe(result, "连接前"),
        )
        // The caller treats a null result as "probe passed".
        return MachineProbe.connectHint(
            result = result,
            host = credential.host,
            endpoint = "${credential.host}:${credential.port}",
            direct = credential.machineId == null,
        )
    }

    /** 按顺序尝试可用引擎，第一个成功拉起的即返回。 */
    private suspend fun launchWithFallback(credential: Credential): LaunchResult {
        // 可用引擎按优先级顺序试，第一成功即止；全败则给友好错误。
        val available = engines.filter { runCatching { it.isAvailable() }.getOrDefault(false) }
        if (available.isEmpty()) throw ConnectException(AppError.EngineUnavailable())

        // The fullscreen setting is read once per attempt, so every engine tried gets the same
        // options.
        val opts = RdpOptions(fullscreen = settings.fullscreen)

        var lastFailure: AppError? = null
        // Engines are tried in list order. For example, A Failed(e1), then B Unavailable, ends by
        // throwing e1; if both were Unavailable, the error would be EngineUnavailable.
        for (engine in available) {
            when (val launch = engine.launch(credential, opts)) {
                is LaunchResult.Started -> return launch
                is LaunchResult.Failed -> lastFailure = launch.error
                LaunchResult.Unavailable -> Unit // 继续尝试下一个
            }
        }
        throw ConnectException(lastFailure ?: AppError.EngineUnavailable())
    }

    companion object {
        /**
         * Fifteen polls at 6000 ms give at most 90 seconds of waiting for the PC to start.
         */
        private const val PC_READY_POLL_ATTEMPTS = 15
        private const val PC_READY_POLL_INTERVAL_MS = 6000L
    }
}
