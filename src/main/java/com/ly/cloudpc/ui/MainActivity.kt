/*
 * Hosts the app's Compose UI and routes between screens. MainActivity gives AppRoot a
 * PcListViewModel, and AppRoot picks a screen from that model's auth state unless the SSH or UU
 * page is open. Those two pages are toggled by saveable flags that the list screen sets through
 * callbacks and their own back handlers clear. A crash-report dialog is composed ahead of every
 * screen, so it can appear over whichever one is showing.
 */
package com.ly.cloudpc.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ly.cloudpc.ui.theme.LyCloudPcTheme
import com.ly.cloudpc.util.CrashReporter

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // viewModel() here and in AppRoot resolves against the activity as owner, so these models
        // outlive configuration changes.
        setContent { LyCloudPcTheme { AppRoot(viewModel()) } }
    }
}

/** 顶层路由：按登录状态分发，另可打开 SSH / UU 页面。 */
@Composable
fun AppRoot(vm: PcListViewModel) {
    val auth by vm.auth.collectAsStateWithLifecycle()
    val ui by vm.ui.collectAsStateWithLifecycle()
    val authUi by vm.authUi.collectAsStateWithLifecycle()
    // Created outside the routing branches so SSH and UU state persists while their pages are
    // closed; uuVm is also handed to the list screen.
    val sshVm: SshViewModel = viewModel()
    val uuVm: UuViewModel = viewModel()
    // rememberSaveable keeps an open SSH or UU page open across rotation and state restoration.
    var sshOpen by rememberSaveable { mutableStateOf(false) }
    var uuOpen by rememberSaveable { mutableStateOf(false) }

    // 上次崩溃告警：发现后弹给用户看/复制，回执给支持人员
    CrashReviewDialog()

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // Branch order sets priority: SSH beats UU, and both beat the auth state, so a login
        // change underneath does not close an open page.
        when {
            sshOpen -> SshScreen(viewModel = sshVm, onBack = { sshOpen = false })
            uuOpen -> UuScreen(viewModel = uuVm, onBack = { uuOpen = false })
            else -> when (val a = auth) {
                PcListViewModel.AuthState.Checking -> SplashScreen()
                PcListViewModel.AuthState.LoggedOut -> LoginScreen(
                    loading = ui.loginLoading,
                    error = ui.loginError,
                    authUi = authUi,
                    onLogin = vm::login,
                    onRegister = vm::register,
                    onLoginByCode = vm::loginByCode,
                    onResetPassword = vm::resetPassword,
                    onRequestCode = vm::requestCode,
                    onSolveCaptcha = vm::solveCaptcha,
                    onDismissCaptcha = vm::dismissCaptcha,
                    onEdit = vm::clearLoginError,
                    onOffline = vm::enterOffline,
                )
                // Offline reuses the list screen with no user, and its logout slot calls exitOffline.
                PcListViewModel.AuthState.Offline -> PcListScreen(
                    vm = vm, uuVm = uuVm, user = "", onLogout = vm::exitOffline, offline = true,
                    onOpenSsh = { sshOpen = true }, onOpenUu = { uuOpen = true },
                )
                is PcListViewModel.AuthState.LoggedIn -> PcListScreen(
                    vm = vm, uuVm = uuVm, user = a.email, onLogout = vm::logout,
                    onOpenSsh = { sshOpen = true }, onOpenUu = { uuOpen = true },
                )
            }
        }
    }
}

/** 上次崩溃告警弹窗；确认后交由 CrashReporter.acknowledge 处理并关闭。 */
@Composable
fun CrashReviewDialog() {
    val ctx = LocalContext.current
    // remember has no key, so CrashReporter.latest is read only when the dialog first enters
    // composition; it is not saveable, so recreation reads it again.
    var crash by remember { mutableStateOf(CrashReporter.latest(ctx)) }
    // A null report means nothing to show, and the composable returns without drawing; otherwise
    // the result is split into the file passed to acknowledge and the displayed text.
    val (file, text) = crash ?: return
    // The empty onDismissRequest ignores back presses and outside taps, leaving the button as the
    // only way to close.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {
            TextButton(onClick = {
                CrashReporter.acknowledge(file)
                crash = null
            }) { Text("知道了") }
        },
        title = { Text("上次运行崩溃") },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("请截图发回给支持人员（含顶部机型/版本信息），文字也可长按复制。")
                Spacer(Modifier.height(8.dp))
                // SelectionContainer is what makes the report text long-press selectable for
                // copying.
                SelectionContainer { Text(text) }
            }
        },
    )
}
