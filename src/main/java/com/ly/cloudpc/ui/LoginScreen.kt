package com.ly.cloudpc.ui

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.ly.cloudpc.auth.AuthRules
import com.ly.cloudpc.auth.AuthScene
import com.ly.cloudpc.data.model.CaptchaChallenge
import com.ly.cloudpc.data.model.TrajectoryPoint
import com.ly.cloudpc.util.AppError
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/** 登录页的四个入口；[scene] 为该入口发验证码的用途，密码登录不发码。 */
private enum class LoginTab(val label: String, val scene: AuthScene?) {
    PASSWORD("密码登录", null),
    CODE("验证码登录", AuthScene.LOGIN),
    REGISTER("注册", AuthScene.REGISTER),
    RESET("找回密码", AuthScene.RESET),
}

/**
 * 登录页：密码登录、邮箱验证码登录、注册、找回密码，以及不登录直接用本地电脑。
 * 输入先过 [AuthRules]，通过了才交给 ViewModel；服务端 [AuthUiState.authOptions] 关掉的入口不显示。
 */
@Composable
fun LoginScreen(
    loading: Boolean,
    error: AppError?,
    authUi: AuthUiState,
    onLogin: (String, String) -> Unit,
    onRegister: (String, String, String) -> Unit,
    onLoginByCode: (String, String) -> Unit,
    onResetPassword: (String, String, String) -> Unit,
    onRequestCode: (String, AuthScene) -> Unit,
    onSolveCaptcha: (Int, List<TrajectoryPoint>) -> Unit,
    onDismissCaptcha: () -> Unit,
    onEdit: () -> Unit,
    onOffline: () -> Unit,
) {
    val options = authUi.authOptions
    val open = LoginTab.entries.filter {
        when (it) {
            LoginTab.PASSWORD -> true
            LoginTab.CODE -> options.codeLogin
            LoginTab.REGISTER -> options.register
            LoginTab.RESET -> options.passwordReset
        }
    }
    var picked by rememberSaveable { mutableStateOf(LoginTab.PASSWORD) }
    // An entry the backend has since turned off falls back to password login.
    val tab = if (picked in open) picked else LoginTab.PASSWORD
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    // The AuthRules verdict on the last submit; the model's own errors come in through error.
    var problem by remember { mutableStateOf<String?>(null) }
    val working = loading || authUi.busy
    val edited = {
        problem = null
        onEdit()
    }

    fun submit() {
        val cleanEmail = AuthRules.normalizeEmail(email)
        val newPassword = tab == LoginTab.REGISTER || tab == LoginTab.RESET
        problem = AuthRules.emailProblem(email)
            ?: "请输入 6 位数字验证码".takeIf { tab.scene != null && !AuthRules.codeValid(code) }
            ?: AuthRules.passwordProblem(password, cleanEmail).takeIf { newPassword }
        if (problem != null) return
        onEdit()
        when (tab) {
            LoginTab.PASSWORD -> onLogin(email, password)
            LoginTab.CODE -> onLoginByCode(cleanEmail, code.trim())
            LoginTab.REGISTER -> onRegister(cleanEmail, code.trim(), password)
            LoginTab.RESET -> onResetPassword(cleanEmail, code.trim(), password)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("LY 云电脑", style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.primary)
        Text(
            "登录后查看和连接你的云电脑",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        if (tab == LoginTab.RESET) {
            Text(LoginTab.RESET.label, style = MaterialTheme.typography.titleMedium)
        } else {
            // Reset is reached from 忘记密码？ below, not from a tab.
            val tabs = open - LoginTab.RESET
            TabRow(selectedTabIndex = tabs.indexOf(tab), containerColor = MaterialTheme.colorScheme.background) {
                tabs.forEach { t ->
                    Tab(
                        selected = t == tab,
                        onClick = { picked = t; edited() },
                        enabled = !working,
                        text = { Text(t.label) },
                    )
                }
            }
        }

        OutlinedTextField(
            value = email,
            onValueChange = { email = it; edited() },
            label = { Text("邮箱") },
            singleLine = true,
            enabled = !working,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth(),
        )
        tab.scene?.let { scene ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it.filter { c -> c.isDigit() }.take(6); edited() },
                    label = { Text("验证码") },
                    singleLine = true,
                    enabled = !working,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(10.dp))
                SendCodeButton(authUi, enabled = !working) {
                    edited()
                    onRequestCode(email, scene)
                }
            }
        }
        if (tab != LoginTab.CODE) {
            OutlinedTextField(
                value = password,
                onValueChange = { password = it; edited() },
                label = {
                    Text(
                        when (tab) {
                            LoginTab.REGISTER -> "设置密码（至少 8 位）"
                            LoginTab.RESET -> "新密码（至少 8 位）"
                            else -> "密码"
                        }
                    )
                },
                singleLine = true,
                enabled = !working,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth(),
            )
        }

        // A local problem or a model error wins over the notices.
        val errorText = problem ?: error?.userMessage
        val noticeText = authUi.notice ?: authUi.message
        when {
            errorText != null -> Text(errorText, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            noticeText != null -> Text(noticeText, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
        }

        Button(onClick = ::submit, enabled = !working, modifier = Modifier.fillMaxWidth()) {
            if (working) {
                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp, color = MaterialTheme.colorScheme.onPrimary)
                Spacer(Modifier.width(8.dp))
            }
            Text(
                when (tab) {
                    LoginTab.PASSWORD, LoginTab.CODE -> "登录"
                    LoginTab.REGISTER -> "注册并登录"
                    LoginTab.RESET -> "重置密码"
                }
            )
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            when {
                tab == LoginTab.RESET -> TextButton(onClick = { picked = LoginTab.PASSWORD; edited() }, enabled = !working) {
                    Text("返回登录")
                }
                tab == LoginTab.PASSWORD && LoginTab.RESET in open ->
                    TextButton(onClick = { picked = LoginTab.RESET; edited() }, enabled = !working) { Text("忘记密码？") }
                else -> Spacer(Modifier.width(1.dp))
            }
            TextButton(onClick = onOffline, enabled = !working) { Text("不登录，先用本地电脑") }
        }
    }

    authUi.captcha?.let { CaptchaOverlay(it, onSolveCaptcha, onDismissCaptcha) }
}

/** 发码按钮：发送中、60 秒重发冷却（[AuthRules.resendRemaining]）期间不可点。 */
@Composable
private fun SendCodeButton(authUi: AuthUiState, enabled: Boolean, onClick: () -> Unit) {
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(authUi.resendAt) {
        // Ticks once a second until the cooldown has run out.
        while (true) {
            now = System.currentTimeMillis()
            if (AuthRules.resendRemaining(authUi.resendAt, now) == 0L) break
            delay(1_000)
        }
    }
    val remaining = AuthRules.resendRemaining(authUi.resendAt, now)
    OutlinedButton(onClick = onClick, enabled = enabled && !authUi.sending && remaining == 0L) {
        Text(
            when {
                remaining > 0 -> AuthRules.countdownLabel(remaining)
                authUi.sending -> "发送中…"
                else -> "发送验证码"
            }
        )
    }
}

/**
 * 滑块验证浮层：背景图带缺口，拖动下方滑块把拼图块移到缺口处，松手即交答案。
 * 图片是 base64 编码的位图；x 按挑战图的像素坐标上报（[detectSliderDrag] 按 scale 换算）。
 */
@Composable
private fun CaptchaOverlay(
    challenge: CaptchaChallenge,
    onSolved: (Int, List<TrajectoryPoint>) -> Unit,
    onDismiss: () -> Unit,
) {
    val bg = remember(challenge.bg) { decodeImage(challenge.bg) }
    val piece = remember(challenge.piece) { decodeImage(challenge.piece) }
    val points = remember(challenge.ticket) { mutableStateListOf<TrajectoryPoint>() }
    val startedAt = remember(challenge.ticket) { mutableLongStateOf(0L) }
    val knob = remember(challenge.ticket) { mutableFloatStateOf(0f) }
    val density = LocalDensity.current
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surface) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("安全验证", style = MaterialTheme.typography.titleMedium)
                BoxWithConstraints(Modifier.fillMaxWidth()) {
                    val widthPx = constraints.maxWidth.toFloat()
                    // Challenge pixels per layout pixel.
                    val scale = challenge.width / widthPx
                    val pieceDp = with(density) { (challenge.pieceSize / scale).toDp() }
                    val maxOffset = (challenge.width - challenge.pieceSize) / scale
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .height(with(density) { (challenge.height / scale).toDp() })
                                .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(8.dp)),
                        ) {
                            bg?.let { Image(it, null, Modifier.matchParentSize(), contentScale = ContentScale.FillBounds) }
                            piece?.let {
                                Image(
                                    it,
                                    null,
                                    Modifier
                                        .offset { IntOffset(knob.floatValue.roundToInt(), (challenge.pieceY / scale).roundToInt()) }
                                        .size(pieceDp),
                                    contentScale = ContentScale.FillBounds,
                                )
                            }
                        }
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .height(44.dp)
                                .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(8.dp))
                                .semantics { contentDescription = "拖动滑块" }
                                // Keyed on the ticket only: the dialog may re-measure once a drag has begun, and a
                                // restart would drop the drag in progress.
                                .pointerInput(challenge.ticket) {
                                    detectSliderDrag(this, points, startedAt, scale, onSolved, knob, maxOffset)
                                },
                            contentAlignment = Alignment.CenterStart,
                        ) {
                            Text(
                                "向右拖动滑块，把拼图移到缺口处",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                modifier = Modifier.align(Alignment.Center),
                            )
                            Box(
                                Modifier
                                    .offset { IntOffset(knob.floatValue.roundToInt(), 0) }
                                    .size(pieceDp, 44.dp)
                                    .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(8.dp)),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text("››", color = MaterialTheme.colorScheme.onPrimary)
                            }
                        }
                    }
                }
                TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) { Text("取消") }
            }
        }
    }
}

/** base64 → 位图；解不出来返回 null，浮层只留底色。 */
private fun decodeImage(b64: String): ImageBitmap? = runCatching {
    val bytes = Base64.decode(b64, Base64.DEFAULT)
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
}.getOrNull()
