/*
 * Holds the state of the main screen, from sign-in through the machine list, port probes and
 * connections to cloud submissions. The screen state sits in immutable snapshots in `_ui` and
 * `_authUi`, and every change goes through `update { copy(...) }`. `_auth` drives which screen is
 * shown. Sign-in paths end in `afterLogin`, which calls `refresh`. `refresh` merges machines
 * stored on the phone with the server list, then starts `refreshProbes` and `loadSubmissions`.
 * Form saves route to local storage or the cloud API, and cloud failures or submission data set
 * `cooldownEndsAt`. One-shot toasts go through `_messages`, and connection work is handed to
 * `coordinator`, whose state is watched from `init`.
 */
package com.ly.cloudpc.ui

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ly.cloudpc.App
import com.ly.cloudpc.auth.AuthRules
import com.ly.cloudpc.auth.AuthScene
import com.ly.cloudpc.connect.ConnectState
import com.ly.cloudpc.connect.ProbeResult
import com.ly.cloudpc.connect.Trigger
import com.ly.cloudpc.data.local.LocalMachine
import com.ly.cloudpc.data.model.AuditStatus
import com.ly.cloudpc.data.model.MySubmission
import com.ly.cloudpc.data.model.PcSummary
import com.ly.cloudpc.data.model.SubmitBody
import com.ly.cloudpc.data.model.SubmitResult
import com.ly.cloudpc.data.model.TrajectoryPoint
import com.ly.cloudpc.data.remote.withdrawSubmission
import com.ly.cloudpc.util.ApiResult
import com.ly.cloudpc.util.AppError
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 主界面的 ViewModel：登录、设备列表、端口探测、连接和云端提交的状态都在这里。
 *
 * 流程：自动登录 → 列表 → 点卡连接 / 提交云电脑。
 */
class PcListViewModel(
    application: Application,
) : AndroidViewModel(application) {

    /**
     * The cast requires the Application to be `App`; with any other class, construction throws
     * ClassCastException. Internal visibility lets same-module code that is handed this instance,
     * like the helpers built in `refreshProbes` and `observeLaunched`, read it.
     */
    internal val container = (application as App).container

    private val api = container.api

    private val tokenStore = container.tokenStore

    internal val coordinator = container.coordinator

    private val localMachines = container.localMachines

    private val settings = container.settings

    /**
     * Single snapshot for the list, form, dialogs and probes. `update` applies each copy
     * atomically, so coroutines that change different fields at the same time do not overwrite
     * each other's changes.
     */
    internal val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    /**
     * Starts as Checking and stays there until `bootstrap` or a later action decides between
     * LoggedIn, LoggedOut and Offline.
     */
    private val _auth = MutableStateFlow<AuthState>(AuthState.Checking)
    val auth: StateFlow<AuthState> = _auth.asStateFlow()

    /** 登录页的界面状态，见 [AuthUiState]。 */
    private val _authUi = MutableStateFlow(AuthUiState())
    val authUi: StateFlow<AuthUiState> = _authUi.asStateFlow()

    /** 当前挑战 ticket——接口要，但不进 UI 状态。 */
    private var pendingCaptchaTicket: String = ""

    /**
     * A buffered channel lets non-suspending code post with `trySend`; if the buffer is full,
     * `trySend` fails and that message is dropped. `receiveAsFlow` hands each message to one
     * collector and does not replay it to a new one.
     */
    internal val _messages = Channel<String>(Channel.BUFFERED)
    val messages = _messages.receiveAsFlow()

    /** 连接协调器的状态直出。 */
    val connectState: StateFlow<ConnectState> = coordinator.state

    /** 服务器拉来的原始列表，本地机直接从 [localMachines] 读、不往里抄。 */
    private var serverItems: List<PcSummary> = emptyList()

    /** 在跑的探测任务，新一轮来了就取消上一轮（见 [refreshProbes]）。 */
    private var probeJob: Job? = null

    /**
     * `observeLaunched` subscribes first, so a Launched state is seen even when bootstrap's
     * refresh is still running; the three calls each launch their own coroutine and do not wait on
     * each other.
     */
    init {
        observeLaunched()
        bootstrap()
        refreshAuthOptions()
    }

    // ---- 登录 ----

    /** 拉一次登录选项。 */
    fun refreshAuthOptions() {
        // Any non-Ok result is ignored, so `authOptions` keeps its previous value, the default at
        // first.
        viewModelScope.launch {
            (api.authOptions() as? ApiResult.Ok)?.let { res ->
                _authUi.update { it.copy(authOptions = res.value) }
            }
        }
    }

    /**
     * 发验证码的第一步：校验邮箱 → 标记发送中 → 拉图形验证（[AuthUiState.captcha]）。
     * 用户作答后由 [solveCaptcha] 真正发码。
     */
    fun requestCode(email: String, scene: AuthScene) {
        // Validation happens before any state change, and a bad address is reported through
        // `_ui.loginError`, not `_authUi`, so no captcha is requested.
        val cleanEmail = AuthRules.normalizeEmail(email)
        val emailProblem = AuthRules.emailProblem(cleanEmail)
        if (emailProblem != null) {
            _ui.update { it.copy(loginError = AppError.AccountNotice(emailProblem)) }
            return
        }
        viewModelScope.launch {
            _authUi.update {
                it.copy(
                    sending = true,
                    pendingScene = scene,
                    pendingEmail = cleanEmail,
                    notice = null,
                )
            }
            // The ticket is kept in a plain field and only the captcha payload goes into
            // `_authUi`; a non-null `captcha` is what shows the overlay.
            when (val res = api.captcha()) {
                is ApiResult.Ok -> {
                    pendingCaptchaTicket = res.value.ticket
                    _authUi.update { it.copy(captcha = res.value, sending = false) }
                }
                is ApiResult.Err -> {
                    // Clearing `pendingScene` makes a late `solveCaptcha` return at its first
                    // check.
                    _authUi.update { it.copy(sending = false, pendingScene = null) }
                    _ui.update { it.copy(loginError = res.error) }
                }
            }
        }
    }

    /** 用户在验证码浮层里交回答 → 带(ticket, x, points)真正发邮箱验证码。 */
    fun solveCaptcha(x: Int, points: List<TrajectoryPoint>) {
        // The state is read before it is cleared below, so `pendingEmail` and the scene from
        // `requestCode` are still available for the request.
        val state = _authUi.value
        val scene = state.pendingScene ?: return
        val ticket = pendingCaptchaTicket
        // The ticket is used once. It is blanked before the request, so a second tap finds it
        // empty and returns without sending a second code.
        if (ticket.isEmpty()) return
        pendingCaptchaTicket = ""
        _authUi.update { it.copy(captcha = null, sending = true) }
        viewModelScope.launch {
            when (val res = api.sendCode(state.pendingEmail, scene.wire, ticket, x, points)) {
                is ApiResult.Ok -> _authUi.update {
                    it.copy(
                        sending = false,
                        pendingScene = null,
                        resendAt = System.currentTimeMillis(),
                        notice = "验证码已发送，请查收（含垃圾箱）",
                    )
                }
                is ApiResult.Err -> {
                    // 失败就退掉浮层，回表单重来
                    _authUi.update { it.copy(sending = false, pendingScene = null) }
                    _ui.update { it.copy(loginError = res.error) }
                }
            }
        }
    }

    /** 关掉验证码浮层，丢弃当前 ticket。 */
    fun dismissCaptcha() {
        // An empty ticket makes any later `solveCaptcha` a no-op, so the overlay cannot be
        // answered after it is closed.
        pendingCaptchaTicket = ""
        _authUi.update { it.copy(captcha = null, sending = false, pendingScene = null) }
    }

    /** 清掉登录页上的错误和提示。 */
    fun clearLoginError() {
        _ui.update { it.copy(loginError = null) }
        _authUi.update { it.copy(notice = null, message = null) }
    }

    /**
     * 登录成功后的共同收尾（本地登录/注册/邮箱验证码登录）：
     * 清掉界面态、落登录态并拉列表。
     */
    fun afterLogin(email: String, nickname: String) {
        // The persisted offline flag is cleared so the next `bootstrap` does not go back to
        // offline. `_auth` is set before `refresh`, because `refresh` takes the local-only path
        // while the state is still Offline.
        settings.offline = false
        _authUi.update { it.copy(captcha = null, pendingScene = null, busy = false, message = null) }
        _ui.update { it.copy(loginLoading = false, loginError = null, offline = false) }
        _auth.value = AuthState.LoggedIn(email, nickname)
        refresh()
    }

    /**
     * 本地登录，走本地登录端点。
     * 错误经 [ui] 的 loginError 展示，成功则落登录态并拉列表。
     */
    fun login(
        email: String,
        password: String,
    ) {
        // Only the email is trimmed; the password is sent exactly as typed, though empty fields
        // are rejected without a request.
        val cleanEmail = email.trim()
        if (cleanEmail.isEmpty() || password.isEmpty()) {
            _ui.update {
                it.copy(
                    loginError = AppError.AccountNotice(
                        "请填写邮箱和密码",
                    ),
                )
            }
            return
        }
        viewModelScope.launch {
            _ui.update { it.copy(loginLoading = true, loginError = null) }
            // If the server returns a blank email, the trimmed address the user typed is used for
            // the LoggedIn state.
            when (val res = api.loginLocal(cleanEmail, password)) {
                is ApiResult.Ok -> afterLogin(
                    email = res.value.user.email.ifBlank { cleanEmail },
                    nickname = res.value.user.nickname,
                )
                is ApiResult.Err -> _ui.update {
                    it.copy(
                        loginLoading = false,
                        loginError = res.error,
                    )
                }
            }
        }
    }

    /** 注册：邮箱+验证码+密码一条龙，成功即登录落态。 */
    fun register(
        email: String,
        code: String,
        password: String,
    ) {
        viewModelScope.launch {
            _authUi.update { it.copy(busy = true, message = null) }
            // There is no local validation here; field problems come back from the server and show
            // up as `loginError` after `busy` is cleared.
            when (val res = api.registerLocal(email, code, password, "")) {
                is ApiResult.Ok -> afterLogin(
                    email = res.value.user.email.ifBlank { email },
                    nickname = res.value.user.nickname,
                )
                is ApiResult.Err -> {
                    _authUi.update { it.copy(busy = false) }
                    _ui.update { it.copy(loginError = res.error) }
                }
            }
        }
    }

    /** 邮箱验证码登录。 */
    fun loginByCode(email: String, code: String) {
        viewModelScope.launch {
            _authUi.update { it.copy(busy = true, message = null) }
            when (val res = api.loginByCode(email, code)) {
                is ApiResult.Ok -> afterLogin(
                    email = res.value.user.email.ifBlank { email },
                    nickname = res.value.user.nickname,
                )
                is ApiResult.Err -> {
                    _authUi.update { it.copy(busy = false) }
                    _ui.update { it.copy(loginError = res.error) }
                }
            }
        }
    }

    /** 重置本地密码（不自动登录，提示用新密码登录）。 */
    fun resetPassword(
        email: String,
        code: String,
        password: String,
    ) {
        viewModelScope.launch {
            _authUi.update { it.copy(busy = true, message = null) }
            // A successful reset does not sign in: it only clears `busy` and puts the prompt into
            // `message`, leaving `_auth` unchanged.
            when (val res = api.resetPassword(email, code, password)) {
                is ApiResult.Ok -> _authUi.update {
                    it.copy(busy = false, message = "密码已重置，请用新密码登录")
                }
                is ApiResult.Err -> {
                    _authUi.update { it.copy(busy = false) }
                    _ui.update { it.copy(loginError = res.error) }
                }
            }
        }
    }

    // ---- 离线：不登录也能用的本地名单 ----

    /**
     * 跳过登录：进"本地电脑"视图。不请求服务器、不显示云电脑，提交功能禁用。
     */
    fun enterOffline() {
        // The flag is persisted so that `bootstrap` goes straight back to offline on the next
        // start when no token is stored. Clearing `serverItems` makes `merged()` return only
        // phone-stored machines.
        settings.offline = true
        serverItems = emptyList()
        // The running probe round is cancelled before the local-only round that `refreshProbes`
        // starts below.
        probeJob?.cancel()
        _auth.value = AuthState.Offline
        _ui.update {
            it.copy(
                loading = false,
                items = merged(),
                loadError = null,
                offline = true,
                submissions = emptyList(),
                submissionsLoading = false,
                submissionsError = null,
                submitDisabled = true,
            )
        }
        refreshProbes()
    }

    /** 退出离线：清离线标记，回登录页。本地名单不动。 */
    fun exitOffline() {
        // Replacing `_ui` with a fresh `UiState` drops items, probes and cooldown, while machines
        // in `localMachines` are kept.
        settings.offline = false
        probeJob?.cancel()
        _ui.value = UiState()
        _auth.value = AuthState.LoggedOut
    }

    /** 自动登录：有 token 就校验并拉清单，否则按离线标记进离线或回登录页。 */
    fun bootstrap() {
        viewModelScope.launch {
            // With no token, the persisted offline flag picks the route: offline view or the
            // sign-in page. No request is made either way.
            if (tokenStore.token.isNullOrBlank()) {
                if (settings.offline) enterOffline() else _auth.value = AuthState.LoggedOut
                return@launch
            }
            when (val res = api.me()) {
                is ApiResult.Ok -> {
                    settings.offline = false
                    _auth.value = AuthState.LoggedIn(res.value.email, res.value.nickname)
                    refresh()
                }
                is ApiResult.Err -> {
                    // Only Unauthorized signs the user out. Any other failure enters LoggedIn with
                    // empty email and nickname, so a network outage still shows the cached
                    // session.
                    if (res.error is AppError.Unauthorized) {
                        tokenStore.clear() // token 已失效
                        _auth.value = AuthState.LoggedOut
                    } else {
                        // 其他错误（如没网）先按已登录进列表；refresh() 失败会自己报错。
                        _auth.value = AuthState.LoggedIn("", "")
                        refresh()
                    }
                }
            }
        }
    }

    /** 手动登出：通知服务端、清 token 和凭据缓存、断开连接、清状态，回登录页。 */
    fun logout() {
        viewModelScope.launch {
            // `runCatching` swallows exceptions from the call, and an `ApiResult.Err` is ignored
            // too, so the local cleanup below runs in every case.
            runCatching { api.logout() } // 服务端登出失败也照样清本地
            tokenStore.clear()
            settings.offline = false
            // The cleanup order is token, offline flag, credential cache, connection, probes, then
            // screen states; the sign-in page appears only after the connection and probes are
            // stopped.
            container.credentialCache.clear()
            coordinator.cancel()
            probeJob?.cancel()
            _ui.value = UiState()
            _auth.value = AuthState.LoggedOut
            _authUi.value = AuthUiState()
        }
    }

    // ---- 列表 ----

    /**
     * 拉起/重拉设备列表，同时拉我的提交记录。
     * 离线时只用本地名单；没 token 回登录页；401 清 token 回登录页。
     */
    fun refresh() {
        // Returns while an earlier list request is still marked loading, so repeated pulls do not
        // start overlapping requests.
        if (_ui.value.loading) return
        // Offline uses only `localMachines` and touches neither the token nor the network, nor
        // submissions.
        if (_auth.value is AuthState.Offline) { // 离线：名单本地立刻就位，不碰云
            _ui.update { it.copy(items = merged(), loadError = null) }
            refreshProbes()
            return
        }
        if (tokenStore.token.isNullOrBlank()) {
            _auth.value = AuthState.LoggedOut
            return
        }
        // 提交记录与设备列表互相独立，各自失败也不牵连列表
        loadSubmissions()
        viewModelScope.launch {
            _ui.update { it.copy(loading = true, loadError = null) }
            when (val res = api.listPcs()) {
                is ApiResult.Ok -> {
                    // The server list replaces `serverItems` wholesale; `merged()` then puts the
                    // phone-stored machines in front of it.
                    serverItems = res.value
                    val all = merged()
                    _ui.update { it.copy(loading = false, items = all, loadError = null) }
                    // 列表到位才有探测目标
                    refreshProbes()
                }
                is ApiResult.Err -> {
                    // On 401 the token is dropped and the sign-in page shown, but the merged list
                    // is still published below along with the error.
                    if (res.error is AppError.Unauthorized) {
                        tokenStore.clear()
                        _auth.value = AuthState.LoggedOut
                    }
                    // 本地机不依赖网络，列表照样给出；错误另记在 loadError。
                    _ui.update {
                        it.copy(loading = false, items = merged(), loadError = res.error)
                    }
                }
            }
        }
    }

    /**
     * 对列表里每台机器的 host:port 重新探一轮。
     * 不在列表里的机器的旧结果先摘掉；没有可探目标时清空 probing。
     */
    fun refreshProbes() {
        // The ids of every listed machine are kept, including ones with no probe target, so the
        // pruning below removes results only for machines that left the list.
        val currentIds = _ui.value.items.map { it.id }.toSet()
        val targets = _ui.value.items.mapNotNull { pc ->
            val hostPort = if (pc.isLocal) {
                // A phone-stored machine whose record is gone from `localMachines` is skipped
                // rather than probed with stale data.
                val machine = localMachines.find(pc.id) ?: return@mapNotNull null
                machine.host.trim() to machine.port
            } else {
                // Cloud machines without a `probeTarget` are skipped.
                pc.probeTarget ?: return@mapNotNull null
            }
            val (host, port) = hostPort
            if (host.isNotEmpty() && port in 1..65535) pc.id to (host to port) else null
        }
        // Cancelling first keeps at most one probe round running from this method.
        probeJob?.cancel()
        _ui.update { it.copy(probes = it.probes.filterKeys { id -> id in currentIds }) }
        if (targets.isEmpty()) {
            // With nothing to probe, the probing set is emptied so no card stays in a spinning
            // state from a cancelled round.
            _ui.update { it.copy(probing = emptySet()) }
            return
        }
        // ProbeRefresher marks the targets as probing, probes them in parallel inside this job
        // and reports the probe events.
        probeJob = viewModelScope.launch { ProbeRefresher(this@PcListViewModel).refresh(targets) }
    }

    /** 合成列表：本地在前、云在后。 */
    fun merged(): List<PcSummary> =
        localMachines.all().map { it.toSummary() } + serverItems

    /** 盯着连接状态，连接拉起后重拉列表。 */
    fun observeLaunched() {
        // The collector lives as long as `viewModelScope`. On Launched, `refresh` runs first, then
        // the state is handed to the collector.
        viewModelScope.launch {
            val launched = LaunchedStateCollector(this@PcListViewModel)
            coordinator.state.collect { state ->
                if (state is ConnectState.Launched) refresh()
                // Sends the "已通过…连接" message, then resets the coordinator.
                launched.emit(state)
            }
        }
    }

    // ---- 连接 ----

    /** 点卡片：别人正占着就先弹"正在使用"提示，否则交给协调器去连。 */
    fun connect(pc: PcSummary) {
        when {
            // A machine in use by someone else opens the busy dialog via `busyTarget`; if the user
            // holds it (`inUseMine`), it connects normally.
            pc.inUse && !pc.inUseMine -> _ui.update { it.copy(busyTarget = pc) }
            else -> coordinator.connect(pc, Trigger.USER_TAP)
        }
    }

    /** 重试连接：上次是凭据问题就按凭据重试触发，否则当普通点击。 */
    fun retryConnect(pcId: String) {
        // An id no longer in the list returns without action. The trigger depends on the
        // coordinator's last failure: an auth or incomplete-credential error retries as a
        // credential retry.
        val pc = _ui.value.items.firstOrNull { it.id == pcId } ?: return
        val error = (coordinator.state.value as? ConnectState.Failed)?.error
        val trigger = if (error is AppError.RdpAuthFailed || error is AppError.IncompleteCredential) {
            Trigger.RETRY_CREDENTIAL
        } else {
            Trigger.USER_TAP
        }
        coordinator.connect(pc, trigger)
    }

    /** 关掉"正在使用"提示。 */
    fun dismissBusy() = _ui.update { it.copy(busyTarget = null) }

    /** 取消连接。 */
    fun cancelConnect() {
        coordinator.cancel()
    }

    /** 关掉连接失败提示，回空闲。 */
    fun dismissFailed() {
        coordinator.reset()
    }

    // ---- 表单 ----

    /** 打开新增表单；离线时只能是本地模式。 */
    fun openForm(mode: FormMode = FormMode.LOCAL) {
        // Every open starts from an empty prefill and no editing id, so leftovers from a previous
        // edit do not carry into a new entry.
        _ui.update {
            it.copy(
                formVisible = true,
                formMode = cloudOrLocal(mode),
                formEditingId = null,
                formPrefill = MachineFormInput(),
                formSubmitting = false,
                formError = null,
                formFieldErrors = emptyMap(),
            )
        }
    }

    /** 表单里切换本地/云端模式。 */
    fun selectFormMode(mode: FormMode) {
        _ui.update {
            it.copy(
                formMode = cloudOrLocal(mode),
                formError = null,
                formFieldErrors = emptyMap(),
            )
        }
    }

    /** 照着这条提交记录打开编辑表单（密码不回填）。 */
    fun openCloudEdit(submission: MySubmission) {
        // The password is left empty. A blank or missing security value becomes "nla", and null
        // domain, region and OS become empty strings.
        _ui.update {
            it.copy(
                formVisible = true,
                formMode = FormMode.CLOUD_EDIT,
                formEditingId = submission.id,
                formPrefill = MachineFormInput(
                    name = submission.name,
                    host = submission.rdpHost,
                    portText = submission.rdpPort.toString(),
                    account = submission.rdpUser,
                    password = "",
                    passwordless = submission.passwordless,
                    domain = submission.rdpDomain ?: "",
                    region = submission.region ?: "",
                    os = submission.os ?: "",
                    security = submission.security?.takeUnless { s -> s.isBlank() } ?: "nla",
                ),
                formSubmitting = false,
                formError = null,
                formFieldErrors = emptyMap(),
            )
        }
    }

    /** 用一台本地机的信息预填云端新增表单。 */
    fun openCloudFromLocal(localId: String) {
        // An unknown local id returns silently. The saved password is copied into the prefill,
        // unlike `openCloudEdit`.
        val machine = localMachines.find(localId) ?: return
        _ui.update {
            it.copy(
                formVisible = true,
                formMode = FormMode.CLOUD_NEW,
                formEditingId = null,
                formPrefill = MachineFormInput(
                    name = machine.name,
                    host = machine.host,
                    portText = machine.port.toString(),
                    account = machine.username,
                    password = machine.password,
                    domain = machine.domain ?: "",
                    security = machine.security?.takeUnless { s -> s.isBlank() } ?: "nla",
                ),
                formSubmitting = false,
                formError = null,
                formFieldErrors = emptyMap(),
            )
        }
    }

    /** 关掉表单。 */
    fun dismissForm() {
        _ui.update {
            it.copy(
                formVisible = false,
                formEditingId = null,
                formSubmitting = false,
                formError = null,
                formFieldErrors = emptyMap(),
            )
        }
    }

    /** 表单提交：按当前模式分流本地机保存 / 云提交。 */
    fun submitForm(input: MachineFormInput) {
        // The mode stored in the state chooses the path. The edit id also comes from the state,
        // since the form input does not carry it.
        when (_ui.value.formMode) {
            FormMode.LOCAL -> submitLocal(input)
            FormMode.CLOUD_NEW -> submitCloud(input, editingId = null)
            FormMode.CLOUD_EDIT -> submitCloud(input, editingId = _ui.value.formEditingId)
        }
    }

    /** 保存到本机名单（不上传）。端口留空按 3389。 */
    fun submitLocal(input: MachineFormInput) {
        val target = input.host.trim()
        val user = input.account.trim()
        val portText = input.portText.trim()
        // An empty port means 3389; text that is not a number gives null. For example, "" → 3389,
        // "abc" → null and "70000" → 70000, and both of the last two fail the range check below.
        val port = portText.ifEmpty { "3389" }.toIntOrNull()
        // The first failing check wins, so an empty host hides any port problem.
        val localError = when {
            target.isEmpty() -> "请填写连接地址"
            user.isEmpty() -> "请填写 Windows 账号"
            port != null && port in 1..65535 -> null
            else -> "端口应为 1~65535"
        }
        if (localError != null) {
            _ui.update { it.copy(formError = localError) }
            return
        }
        // Exceptions thrown by the store are caught and shown as `formError`. The name falls back
        // to the host when left blank.
        runCatching {
            localMachines.add(
                LocalMachine(
                    name = input.name.trim().ifBlank { target },
                    host = target,
                    port = port ?: 3389,
                    username = user,
                    password = if (input.passwordless) "" else input.password,
                    domain = input.domain.trim().takeUnless { it.isBlank() },
                ),
            )
        }.onSuccess { saved ->
            _ui.update {
                it.copy(
                    items = merged(),
                    formVisible = false,
                    formSubmitting = false,
                    formError = null,
                )
            }
            // The new machine's port gets probed along with the rest of the list.
            refreshProbes()
            // `saved.name` comes from the record `add` returned, so the toast shows the stored
            // name, which may be the host fallback.
            _messages.trySend("已添加「${saved.name}」（只保存在这台手机上）")
        }.onFailure { e ->
            _ui.update {
                it.copy(formError = "保存失败：" + (e.message ?: "本机存储不可用"))
            }
        }
    }

    /** 提交到云端：[editingId] 为 null 是新增，否则是修改这条提交。冷却期间不提交。 */
    fun submitCloud(input: MachineFormInput, editingId: String?) {
        val target = input.host.trim()
        val user = input.account.trim()
        val portText = input.portText.trim()
        // Same port parsing as `submitLocal`, but a name is also required.
        val port = portText.ifEmpty { "3389" }.toIntOrNull()
        val localError = when {
            input.name.trim().isEmpty() -> "请填写名称"
            target.isEmpty() -> "请填写连接地址"
            user.isEmpty() -> "请填写 Windows 账号"
            port != null && port in 1..65535 -> null
            else -> "端口应为 1~65535"
        }
        if (localError != null) {
            _ui.update { it.copy(formError = localError) }
            return
        }
        // The cooldown is checked only after the fields pass, and before any request. For example,
        // 61 seconds left blocks the submit with `formatCooldown(61)` in the message.
        val remaining = cooldownRemainingSeconds()
        if (remaining > 0L) {
            _ui.update {
                it.copy(formError = "还在提交冷却里，" + formatCooldown(remaining) + "后再试")
            }
            return
        }
        // Positional arguments must match the order of `SubmitBody`'s constructor. Security is
        // passed untrimmed, unlike the text fields.
        val body = SubmitBody(
            input.name.trim(),
            target,
            port ?: 3389,
            user,
            if (input.passwordless) "" else input.password,
            input.passwordless,
            input.domain.trim().takeUnless { it.isBlank() },
            input.region.trim(),
            input.os.trim(),
            input.security,
            note = input.note.trim(),
        )
        viewModelScope.launch {
            _ui.update {
                it.copy(formSubmitting = true, formError = null, formFieldErrors = emptyMap())
            }
            // A null `editingId` creates a new submission; otherwise the existing one is updated.
            val res = if (editingId == null) {
                api.submitMachine(body)
            } else {
                api.updateSubmission(editingId, body)
            }
            when (res) {
                is ApiResult.Ok -> onCloudSaved(editingId, body.name, res.value)
                is ApiResult.Err -> onCloudFailed(res.error)
            }
        }
    }

    /**
     * 提交失败的分流：功能关停则禁用提交、登录失效清登录态，
     * 其余回到表单显示错误，带 retryAfter 的起冷却。
     */
    fun onCloudFailed(error: AppError) {
        when {
            // A disabled feature closes the form, empties the submissions and sets
            // `submitDisabled`, which also stops `loadSubmissions` from fetching until state is
            // reset.
            error is AppError.SubmitRejected && error.featureDisabled -> {
                // 功能关停：禁用提交、不起倒计时
                _ui.update {
                    it.copy(
                        formVisible = false,
                        formSubmitting = false,
                        submissions = emptyList(),
                        submitDisabled = true,
                    )
                }
                _messages.trySend(error.userMessage)
            }
            // An expired session clears the token and returns to sign-in; the form is closed and
            // no error is shown on it.
            error is AppError.Unauthorized -> {
                tokenStore.clear()
                _auth.value = AuthState.LoggedOut
                _ui.update { it.copy(formVisible = false, formSubmitting = false) }
            }
            else -> {
                // A server retry hint becomes an elapsedRealtime deadline; for example, retryAfter
                // 30 gives now + 30000 ms. Without a hint, the existing `cooldownEndsAt` is kept.
                val retryAfter = (error as? AppError.SubmitRejected)?.retryAfterSeconds
                _ui.update {
                    it.copy(
                        formSubmitting = false,
                        formError = error.userMessage,
                        formFieldErrors =
                        (error as? AppError.SubmitRejected)?.fieldErrors.orEmpty(),
                        cooldownEndsAt = retryAfter
                            ?.let { seconds -> SystemClock.elapsedRealtime() + seconds * 1000L }
                            ?: it.cooldownEndsAt,
                    )
                }
            }
        }
    }

    /** 提交成功：关表单、按新增/修改及是否回到待审给出提示，再拉一次提交记录。 */
    fun onCloudSaved(
        editingId: String?,
        machineName: String,
        result: SubmitResult,
    ) {
        // `backToReview` only changes the message for edits; new submissions always get the first
        // text.
        val backToReview = AuditStatus.of(result.auditStatus) == AuditStatus.PENDING
        _ui.update {
            it.copy(
                formVisible = false,
                formEditingId = null,
                formPrefill = MachineFormInput(),
                formSubmitting = false,
                formError = null,
                formFieldErrors = emptyMap(),
            )
        }
        _messages.trySend(
            when {
                editingId == null ->
                    "已提交「$machineName」，管理员审核通过后才会出现在列表里"
                backToReview -> "已保存「$machineName」，连接信息变了，要重新审核"
                else -> "已保存「$machineName」（没改连接信息，不用重新审核）"
            },
        )
        // Reloading the submissions also resets `cooldownEndsAt` from the server's `canSubmit` and
        // `retryAfter`.
        loadSubmissions()
    }

    /** 剩余冷却秒数（向上取整），到点为 0。 */
    fun cooldownRemainingSeconds(): Long {
        val endsAt = _ui.value.cooldownEndsAt ?: return 0L
        val left = endsAt - SystemClock.elapsedRealtime()
        // Rounds up to whole seconds: 1500 ms left → (1500+999)/1000 = 2, 1000 ms → 1, 1 ms → 1,
        // and a deadline at or before now → 0.
        return if (left > 0L) (left + 999L) / 1000L else 0L
    }

    // ---- 提交记录 ----

    /**
     * 拉我的提交记录，并按服务端的 canSubmit/retryAfter 定冷却。
     * 离线、没 token 或提交已被禁用时不拉。
     */
    fun loadSubmissions() {
        // Offline, no token and a disabled feature each skip the request entirely, leaving the
        // current list as it is.
        if (_auth.value is AuthState.Offline) return
        if (tokenStore.token.isNullOrBlank() || _ui.value.submitDisabled) return
        viewModelScope.launch {
            _ui.update { it.copy(submissionsLoading = true, submissionsError = null) }
            when (val res = api.mySubmissions()) {
                is ApiResult.Ok -> {
                    val data = res.value
                    _ui.update {
                        it.copy(
                            submissions = data.items.filterNot { sub -> sub.listedAsMachine },
                            submissionsLoading = false,
                            submissionsError = null,
                            submitDisabled = false,
                            cooldownEndsAt = if (data.canSubmit) {
                                null
                            } else {
                                // When the server refuses submission, the wait is at least 1
                                // second, so retryAfter 0 still gives a deadline 1000 ms ahead;
                                // `canSubmit` true clears the cooldown.
                                SystemClock.elapsedRealtime() + data.retryAfter.coerceAtLeast(1) * 1000L
                            },
                        )
                    }
                }
                is ApiResult.Err -> {
                    val error = res.error
                    // A disabled feature is handled like in `onCloudFailed`, and no error text is
                    // shown for the list.
                    if (error is AppError.SubmitRejected && error.featureDisabled) {
                        _ui.update {
                            it.copy(
                                submissions = emptyList(),
                                submissionsLoading = false,
                                submissionsError = null,
                                submitDisabled = true,
                            )
                        }
                    } else if (error is AppError.Unauthorized) {
                        tokenStore.clear()
                        _auth.value = AuthState.LoggedOut
                    } else {
                        // Other errors keep the previously loaded submissions and only set
                        // `submissionsError`.
                        _ui.update { it.copy(submissionsLoading = false, submissionsError = error) }
                    }
                }
            }
        }
    }

    /** 撤回前先二次确认。 */
    fun askWithdraw(submission: MySubmission) {
        _ui.update { it.copy(withdrawTarget = submission) }
    }

    fun cancelWithdraw() {
        _ui.update { it.copy(withdrawTarget = null) }
    }

    /** 确认撤回：调撤回接口，提示结果，再拉一次提交记录。 */
    fun confirmWithdraw() {
        val sub = _ui.value.withdrawTarget ?: return
        // The target is cleared before the request so the dialog closes at once; `sub` keeps the
        // id and name for the call and the message.
        _ui.update { it.copy(withdrawTarget = null) }
        viewModelScope.launch {
            when (val res = api.withdrawSubmission(sub.id)) {
                is ApiResult.Ok -> _messages.trySend("已撤回「${sub.name}」")
                is ApiResult.Err -> _messages.trySend(res.error.userMessage)
            }
            // Runs after both success and failure, so the list reflects the server either way.
            loadSubmissions()
        }
    }

    // ---- 本机名单 ----

    /** 删除本地机前先二次确认。 */
    fun askDeleteLocal(pc: PcSummary) {
        _ui.update { it.copy(deleteTarget = pc) }
    }

    fun cancelDelete() {
        _ui.update { it.copy(deleteTarget = null) }
    }

    /** 确认删除：只删本机名单，并摘掉它的探测结果。 */
    fun confirmDeleteLocal() {
        val pc = _ui.value.deleteTarget ?: return
        // The record is removed from the store first, so the `merged()` call below no longer
        // includes it.
        localMachines.remove(pc.id)
        _ui.update {
            it.copy(
                items = merged(),
                deleteTarget = null,
                // 这一台的探测结果一并摘掉
                probes = it.probes - pc.id,
                probing = it.probing - pc.id,
            )
        }
        // Only the phone's list is changed; no server request is made.
        _messages.trySend("已从本机删除「${pc.name}」")
    }

    /** 离线时只能用本地模式。 */
    fun cloudOrLocal(mode: FormMode): FormMode =
        if (_auth.value is AuthState.Offline) FormMode.LOCAL else mode

    /**
     * Checking is only the initial value; the other three states are set by the sign-in, offline,
     * bootstrap and sign-out paths, and by 401 handling.
     */
    sealed interface AuthState {
        data object Checking : AuthState

        data class LoggedIn(val email: String, val nickname: String) : AuthState

        data object LoggedOut : AuthState

        data object Offline : AuthState
    }

    /**
     * One immutable snapshot of the list screen; every change makes a copy through `_ui.update`,
     * and `exitOffline` and `logout` replace it with defaults.
     */
    data class UiState(
        val loading: Boolean = false,
        val items: List<PcSummary> = emptyList(),
        val loadError: AppError? = null,
        val loginLoading: Boolean = false,
        val loginError: AppError? = null,
        val offline: Boolean = false,
        val formVisible: Boolean = false,
        val formMode: FormMode = FormMode.LOCAL,
        /** 正在修改的那条提交 id；新增时为 null。 */
        val formEditingId: String? = null,
        val formPrefill: MachineFormInput = MachineFormInput(),
        val formSubmitting: Boolean = false,
        val formError: String? = null,
        /** 字段级校验错误。 */
        val formFieldErrors: Map<String, String> = emptyMap(),
        val submissions: List<MySubmission> = emptyList(),
        val submissionsLoading: Boolean = false,
        val submissionsError: AppError? = null,
        /** 提交功能已关停。 */
        val submitDisabled: Boolean = false,
        /** 冷却结束时刻（elapsedRealtime 毫秒）。 */
        val cooldownEndsAt: Long? = null,
        val withdrawTarget: MySubmission? = null,
        val deleteTarget: PcSummary? = null,
        val busyTarget: PcSummary? = null,
        /** 机器 id → 端口探测结果。 */
        val probes: Map<String, ProbeResult> = emptyMap(),
        /** 正在探测的机器 id。 */
        val probing: Set<String> = emptySet(),
    )
}
