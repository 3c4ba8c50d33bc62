/*
 * Keeps the SSH host list, the current connection, periodic system sampling and an interactive
 * shell terminal together behind one immutable UiState in a StateFlow. Host edits go through the
 * form methods into sshHosts; saving a new host or picking one calls connectTo, which opens on IO,
 * may stop for host-key trust, then samples once and starts the poll loop. Polling and the
 * terminal exclude each other: opening the terminal pauses polling and closing it resumes polling.
 * The connection, shell and jobs live in plain fields; each path that replaces them nulls the
 * field first and closes the old object on IO. Late results are checked against the current state
 * and dropped or closed if the user has moved on.
 */
package com.ly.cloudpc.ui

import android.app.Application
import android.util.Base64
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ly.cloudpc.App
import com.ly.cloudpc.data.local.SshHost
import com.ly.cloudpc.ssh.SshConnection
import com.ly.cloudpc.ssh.SshError
import com.ly.cloudpc.ssh.SshSampler
import com.ly.cloudpc.ssh.SysSnapshot
import com.ly.cloudpc.ssh.TerminalBuffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * SSH 主机列表、连接、监控采样和交互终端的全部状态与操作。界面只读 [ui]，用户动作全部走方法。
 */
class SshViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Every change goes through _ui.update with copy, so the UI never sees a half-applied mix of
     * flags; connecting and selectedId are also what connectTo checks to decide whether a finished
     * open is still wanted.
     */
    data class UiState(
        val hosts: List<SshHost> = emptyList(),
        val selectedId: String? = null,
        val connecting: Boolean = false,
        val connected: Boolean = false,
        val sampling: Boolean = false,
        val autoRefresh: Boolean = true,
        val snapshot: SysSnapshot? = null,
        val sampledAt: Long = 0L,
        val error: SshError.Classified? = null,
        /** 不致命的提示，单独显示。 */
        val warning: String? = null,
        /** 等用户确认的主机指纹。 */
        val pendingTrust: PendingTrust? = null,

        val formVisible: Boolean = false,
        /** null 为添加，否则是正在编辑那台的 id。 */
        val formEditingId: String? = null,
        val formPrefill: SshFormInput = SshFormInput(),
        val formError: String? = null,
        val deleteTarget: SshHost? = null,

        val terminalVisible: Boolean = false,
        val terminalLive: Boolean = false,
        val terminalOpening: Boolean = false,
        val terminalLines: List<String> = emptyList(),
    )

    /**
     * Holds the whole host so confirmTrustAndConnect can reconnect to it without looking it up
     * again.
     */
    data class PendingTrust(val host: SshHost, val fingerprint: String?, val detail: String)

    /**
     * The cast requires the Application to be App; any other Application type fails with
     * ClassCastException when the view model is built.
     */
    internal val container = (application as App).container

    private val sshHosts = container.sshHosts

    /**
     * The host list is read synchronously when the view model is constructed, then re-read after
     * each add, update or remove.
     */
    private val _ui = MutableStateFlow(UiState(hosts = sshHosts.all()))
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    /**
     * pump feeds shell output into this buffer and publishTerminal copies snapshots of it into the
     * UI state.
     */
    private val terminal = TerminalBuffer()

    /**
     * Null means no usable connection; replacing paths null it before closing the old one, so
     * nothing new starts on a connection that is being closed.
     */
    internal var connection: SshConnection? = null
    private var shell: SshConnection.Shell? = null
    private var readJob: Job? = null
    private var renderJob: Job? = null
    private var pollJob: Job? = null
    /**
     * Buffer version last sent to the UI; publishTerminal skips while the buffer's version still
     * equals it, and it is reset to -1 when a shell is attached or ends.
     */
    private var publishedVersion = -1L

    /**
     * Looked up in the store on each read, so a host removed from the store gives null and
     * retryConnect then does nothing.
     */
    val selected: SshHost? get() = _ui.value.selectedId?.let(sshHosts::find)

    /**
     * With no host the form opens in add mode with empty fields; otherwise the stored values are
     * prefilled, with the port turned into text.
     */
    fun openForm(host: SshHost? = null) {
        _ui.update {
            it.copy(
                formVisible = true,
                formEditingId = host?.id,
                formPrefill = host?.let {
                    SshFormInput(it.name, it.host, it.port.toString(), it.username, it.password)
                } ?: SshFormInput(),
                formError = null,
            )
        }
    }

    fun dismissForm() = _ui.update {
        it.copy(formVisible = false, formEditingId = null, formPrefill = SshFormInput(), formError = null)
    }

    /**
     * Checks run in order and the first failing rule is shown; a blank port becomes "22", while
     * "abc" parses to null and fails the range check because null is not in 1..65535.
     */
    fun saveForm(input: SshFormInput) {
        val address = input.host.trim()
        val user = input.username.trim()
        val port = input.portText.trim().ifEmpty { "22" }.toIntOrNull()
        val problem = when {
            address.isEmpty() -> "请填写服务器地址"
            user.isEmpty() -> "请填写登录用户名"
            input.password.isEmpty() -> "请填写登录密码"
            port !in 1..65_535 -> "端口应为 1~65535"
            else -> null
        }
        if (problem != null) {
            _ui.update { it.copy(formError = problem) }
            return
        }
        // Read before the update below clears formEditingId; a new host gets an empty id here and
        // connectTo receives whatever sshHosts.add returns.
        val editingId = _ui.value.formEditingId
        val cand = SshHost(
            id = editingId ?: "",
            name = input.name.trim().ifBlank { address },
            host = address,
            port = port ?: 22,
            username = user,
            password = input.password,
        )
        // 存储写失败时不崩，错误显示在表单里。
        val saved = runCatching {
            if (editingId == null) {
                sshHosts.add(cand)
            } else {
                // 编辑时保留原来的创建时间。
                val old = sshHosts.find(editingId)
                sshHosts.update(cand.copy(createdAt = old?.createdAt ?: 0L))
                cand.copy(createdAt = old?.createdAt ?: cand.createdAt)
            }
        }
        saved.onFailure {
            _ui.update { st -> st.copy(formError = "保存失败：${it.message ?: "本机存储不可用"}") }
            return
        }
        // Cannot throw here, since the failure case has already returned.
        val result = saved.getOrThrow()
        _ui.update {
            it.copy(
                formVisible = false, formEditingId = null,
                formPrefill = SshFormInput(), formError = null,
                hosts = sshHosts.all(),
            )
        }
        // 改的是当前选中的那台就先断开；新加的直接连上。
        if (editingId != null && editingId == _ui.value.selectedId) disconnect()
        if (editingId == null) connectTo(result)
    }

    fun askDelete(host: SshHost) = _ui.update { it.copy(deleteTarget = host) }
    fun cancelDelete() = _ui.update { it.copy(deleteTarget = null) }

    /**
     * The dialog target is cleared first; a selected host is disconnected before removal, which
     * also drops selectedId, so no state keeps pointing at the removed id.
     */
    fun confirmDelete() {
        val victim = _ui.value.deleteTarget ?: return
        _ui.update { it.copy(deleteTarget = null) }
        if (victim.id == _ui.value.selectedId) disconnect()
        sshHosts.remove(victim.id)
        _ui.update { it.copy(hosts = sshHosts.all()) }
    }

    /**
     * Picking the host that is already selected and connected keeps the connection and snapshot
     * and only restarts polling; anything else clears the snapshot, closes the old connection and
     * opens a new one.
     */
    fun connectTo(host: SshHost, trustUnknownHostKey: Boolean = false) {
        // 同一台且已连上：不重连，只接着轮询。
        val reuse = host.id == _ui.value.selectedId && _ui.value.connected
        _ui.update {
            it.copy(
                selectedId = host.id,
                connecting = !reuse,
                connected = reuse,
                snapshot = if (reuse) it.snapshot else null,
                error = null,
                warning = null,
                // 同一台待确认的指纹留着，其余情况（含已确认信任）清掉。
                pendingTrust = if (trustUnknownHostKey || it.pendingTrust?.host?.id != host.id) {
                    null
                } else it.pendingTrust,
            )
        }
        if (reuse) {
            startPolling()
            return
        }
        // The old connection is detached before the new open starts, so sampling and the terminal
        // cannot pick it up while it closes.
        val old = connection
        connection = null
        // Close may block on the network, so it runs on IO, as in disconnect.
        viewModelScope.launch(Dispatchers.IO) { closeForDisconnect(old) }
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) { connectToOutcome(host, this@SshViewModel, trustUnknownHostKey) }
            // An open that ends after a disconnect or another pick is closed and changes nothing.
            if (_ui.value.selectedId != host.id || !_ui.value.connecting) {
                // The unwanted connection is closed on IO so this stale open leaves nothing
                // behind.
                if (r is OpenOutcome.Ready) launch(Dispatchers.IO) { closeForDisconnect(r.connection) }
                return@launch
            }
            when (r) {
                is OpenOutcome.Ready -> {
                    connection = r.connection
                    _ui.update { it.copy(connecting = false, connected = true, error = null) }
                    // One sample right away, since the poll loop waits a full interval before its
                    // first tick.
                    sampleOnce()
                    startPolling()
                }
                is OpenOutcome.NeedTrust -> _ui.update {
                    it.copy(
                        connecting = false, connected = false,
                        pendingTrust = PendingTrust(host, r.fingerprint, r.detail),
                    )
                }
                is OpenOutcome.Failed -> _ui.update {
                    it.copy(connecting = false, connected = false, error = r.error)
                }
            }
        }
    }

    /**
     * selectedId stays set, so retryConnect can still start over for this host.
     */
    fun cancelTrust() = _ui.update { it.copy(connecting = false, pendingTrust = null) }

    fun confirmTrustAndConnect() {
        val pending = _ui.value.pendingTrust ?: return
        _ui.update { it.copy(pendingTrust = null) }
        // connectTo clears pendingTrust again because the trust flag is true.
        connectTo(pending.host, trustUnknownHostKey = true)
    }

    /**
     * 断开这台机器，终端开着就一并收掉。
     */
    fun disconnect() {
        // Polling stops first so the loop cannot start a sample during teardown; stopTerminal
        // detaches the shell before the connection goes.
        pollJob?.cancel()
        pollJob = null
        stopTerminal()
        val old = connection
        connection = null
        _ui.update {
            it.copy(
                selectedId = null, connecting = false, connected = false,
                sampling = false, snapshot = null, warning = null,
                terminalVisible = false, terminalLive = false, terminalOpening = false,
                terminalLines = emptyList(),
            )
        }
        // The state is reset on the main thread at once, and the close, which may block, runs
        // afterwards on IO.
        viewModelScope.launch(Dispatchers.IO) { closeForDisconnect(old) }
    }

    fun retryConnect() {
        val host = selected ?: return
        connectTo(host)
    }

    /**
     * 采一次样，正在采就跳过。
     * 采样超时时这条连接直接关掉并停掉轮询，等用户点重试。
     */
    suspend fun sampleOnce() {
        // The connection is captured so a later disconnect cannot swap it mid-sample; the sampling
        // flag makes an overlapping poll tick and manual refresh skip instead of running twice.
        val conn = connection ?: return
        if (_ui.value.sampling) return
        _ui.update { it.copy(sampling = true, warning = null) }
        // A null outcome is treated as a timeout; a failed Result marks the host disconnected but
        // leaves closing to disconnect or a retry.
        val outcome = withContext(Dispatchers.IO) { sampleOnceOutcome(conn, this@SshViewModel) }
        _ui.update { state ->
            when {
                outcome == null -> state.copy(
                    connected = false, sampling = false,
                    error = SshError.Classified(
                        SshError.Kind.Timeout,
                        "采样超时，这条连接已经关掉。点重试重新连。",
                        "sample timeout after ${SAMPLE_TIMEOUT_MS}ms",
                    ),
                )
                outcome.isFailure -> state.copy(
                    connected = false, sampling = false,
                    error = SshError.classify(outcome.exceptionOrNull()?.message),
                )
                else -> {
                    // A success without a snapshot keeps the previous snapshot and shows the note,
                    // or a default text when the note is blank.
                    val (snapshot, note) = outcome.getOrDefault(null to "")
                    if (snapshot != null) {
                        state.copy(
                            sampling = false, snapshot = snapshot,
                            sampledAt = System.currentTimeMillis(), warning = null,
                        )
                    } else {
                        state.copy(sampling = false, warning = if (note.isBlank()) "读不到监控数据。" else note)
                    }
                }
            }
        }
        // Only on timeout is the connection dropped and polling stopped, after the error is
        // already in the state.
        if (outcome == null) {
            val closing = connection
            connection = null
            pollJob?.cancel()
            pollJob = null
            viewModelScope.launch(Dispatchers.IO) { closeForSample(closing) }
        }
    }

    /* ── 自动刷新 ── */

    /** 已连上且开着自动刷新时启动轮询。 */
    fun resumePolling() {
        // Both conditions are required: with auto refresh off or no connection nothing is started.
        if (_ui.value.autoRefresh && _ui.value.connected) startPolling()
    }

    fun pausePolling() {
        pollJob?.cancel()
        pollJob = null
    }

    fun setAutoRefresh(enabled: Boolean) {
        _ui.update { it.copy(autoRefresh = enabled) }
        // Turning it off cancels the job; the loop also checks autoRefresh on each tick, so a
        // running sample ends the loop afterwards.
        if (enabled && _ui.value.connected) startPolling() else pollJob?.cancel()
    }

    /**
     * sampleOnce suspends inside the loop, so each 5 000 ms delay starts after the previous sample
     * finishes; the loop ends by itself once the host is disconnected or auto refresh is off.
     */
    private fun startPolling() {
        if (_ui.value.terminalVisible) return  // 终端开着时不轮询
        if (pollJob?.isActive == true) return
        pollJob = viewModelScope.launch {
            while (true) {
                delay(POLL_INTERVAL_MS)
                val s = _ui.value
                if (!s.connected || !s.autoRefresh) break
                sampleOnce()
            }
        }
    }

    /* ── 交互终端 ── */

    fun openTerminal() {
        val conn = connection ?: return
        // Only one shell at a time: an attached shell or an open in progress makes this a no-op.
        if (shell != null || _ui.value.terminalOpening) return
        // 终端打开期间先停掉轮询。
        pausePolling()
        _ui.update {
            it.copy(terminalVisible = true, terminalOpening = true, terminalLines = emptyList())
        }
        viewModelScope.launch {
            // On failure the terminal is hidden, the classified hint becomes a warning and polling
            // resumes.
            val opened = withContext(Dispatchers.IO) { openShellResult(conn) }
            val openedShell = opened.getOrNull() ?: run {
                val classified = SshError.classify(opened.exceptionOrNull()?.message)
                _ui.update { it.copy(terminalVisible = false, terminalOpening = false, warning = "终端打不开：${classified.hint}") }
                resumePolling()
                return@launch
            }
            // 等 shell 期间终端已被关掉：不接这个 shell，直接关掉。
            if (!_ui.value.terminalVisible) {
                withContext(Dispatchers.IO) { stopShell(openedShell) }
                return@launch
            }
            // The buffer is cleared and the version reset only once the shell is attached, so a
            // cancelled open leaves earlier output alone.
            shell = openedShell
            terminal.clear()
            publishedVersion = -1L
            _ui.update { it.copy(terminalLive = true, terminalOpening = false, terminalLines = terminal.snapshot()) }
            readJob = viewModelScope.launch(Dispatchers.IO) { pumpTerminal(this@SshViewModel, openedShell) }
            // Every 120 ms only changed output is published, and one last publish after the read
            // job ends shows the final lines.
            renderJob = viewModelScope.launch {
                // 定时把有变化的输出发给界面，读泵结束后再补发一次。
                while (readJob?.isActive == true) {
                    delay(120)
                    publishTerminal()
                }
                publishTerminal()
            }
        }
    }

    /**
     * A newline is appended so the remote shell runs the line; sendRaw passes keys through
     * unchanged.
     */
    fun sendLine(line: String) { shell?.let { write(it, "$line\n") } }

    /** 原样写进 shell，不加换行。 */
    fun sendRaw(keys: String) { shell?.let { write(it, keys) } }

    fun clearTerminal() {
        terminal.clear()
        // Forced so the emptied buffer reaches the UI even if the version check would skip it.
        publishTerminal(force = true)
    }

    fun closeTerminal() {
        stopTerminal()
        _ui.update { it.copy(terminalVisible = false, terminalLive = false, terminalOpening = false, terminalLines = emptyList()) }
        // 关了终端把轮询接上。
        if (_ui.value.connected) resumePolling()
    }

    /**
     * Without force nothing is sent while the buffer version equals publishedVersion, which keeps
     * the 120 ms loop from re-emitting unchanged lines.
     */
    internal fun publishTerminal(force: Boolean = false) {
        if (!force && terminal.version == publishedVersion) return
        publishedVersion = terminal.version
        val lines = terminal.snapshot()
        _ui.update { it.copy(terminalLines = lines) }
    }

    /** 在 IO 上把文本写进 shell；shell 已关就丢掉。 */
    private fun write(sh: SshConnection.Shell, text: String) {
        if (!sh.isOpen) return
        viewModelScope.launch(Dispatchers.IO) { writeToShell(sh, text) }
    }

    /** 把 shell 输出读进终端缓冲；结束或出错时（仍是当前 shell 的话）在终端里留一句原因。 */
    internal suspend fun pump(sh: SshConnection.Shell) {
        val read = sh.reader()
        val buf = CharArray(4096)
        var ended = "会话已结束。"
        try {
            while (true) {
                val n = read.read(buf)
                if (n < 0) break
                if (n > 0) terminal.feed(String(buf, 0, n))
            }
        } catch (e: Throwable) {
            ended = "连接断开：${SshError.classify(e.message).hint}"
        } finally {
            // stopTerminal nulls shell before the read job ends, so a shell closed on purpose
            // fails this identity check and no notice is written.
            if (shell === sh) {  // 自己关掉的不报
                shell = null
                terminal.notice(ended)
                publishedVersion = -1L
                publishTerminal(force = true)
                _ui.update { it.copy(terminalLive = false) }
            }
        }
    }

    /**
     * The field is cleared before the jobs are cancelled so pump's finally block sees a different
     * shell and stays quiet.
     */
    private fun stopTerminal() {
        val sh = shell
        shell = null
        readJob?.cancel(); readJob = null
        renderJob?.cancel(); renderJob = null
        if (sh != null) viewModelScope.launch(Dispatchers.IO) { stopShell(sh) }
    }

    /**
     * Windows 上采样用的命令。
     *
     * PowerShell 的 -EncodedCommand 要 UTF-16LE 再 Base64。
     */
    fun windowsCommand(): String =
        SshSampler.windowsCommand(
            Base64.encodeToString(SshSampler.powershellBody().toByteArray(Charsets.UTF_16LE), Base64.NO_WRAP)
        )

    /**
     * The three ends of an open attempt that connectTo switches on: a live connection, a
     * classified error, or a host key waiting for the user.
     */
    internal sealed interface OpenOutcome {
        data class Ready(val connection: SshConnection) : OpenOutcome
        data class Failed(val error: SshError.Classified) : OpenOutcome
        data class NeedTrust(val fingerprint: String?, val detail: String) : OpenOutcome
    }

    /**
     * viewModelScope is cancelled at this point, so the closes run on a daemon thread; each close
     * sits in its own runCatching so a failing shell close still lets the connection close.
     */
    override fun onCleared() {
        pollJob?.cancel()
        readJob?.cancel()
        renderJob?.cancel()
        val sh = shell; shell = null
        val conn = connection; connection = null
        // 在守护线程里关掉 shell 和连接。
        Thread { runCatching { sh?.close() }; runCatching { conn?.close() } }.also { it.isDaemon = true }.start()
    }

    companion object {
        /**
         * Poll delay between samples, and the sample limit quoted in the timeout message.
         */
        private const val POLL_INTERVAL_MS = 5_000L
        internal const val SAMPLE_TIMEOUT_MS = 20_000L
    }
}
