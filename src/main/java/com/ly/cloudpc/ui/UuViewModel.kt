/*
 * Keeps the UU page state in one StateFlow and carries out the page's actions. Field edits are
 * saved to settings as they happen. refresh fetches the code list on the IO dispatcher and turns
 * the result into state. connect and copy hand a code to UuLauncher and report the outcome in
 * `message`. The initial field values come from settings, so the page reopens with the last
 * address and token.
 */
package com.ly.cloudpc.ui

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ly.cloudpc.App
import com.ly.cloudpc.uuyc.UuCode
import com.ly.cloudpc.uuyc.UuFetchResult
import com.ly.cloudpc.uuyc.UuLauncher
import com.ly.cloudpc.uuyc.UuServerClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** UU 远程连接码页：服务器地址/令牌（存本地设置）、拉列表、拉起 UU 远程、复制连接码。 */
class UuViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * This is the immutable snapshot that UuScreen reads. Every change goes through _ui.update
     * with copy, so the screen always sees one whole state.
     */
    data class UiState(
        val serverUrl: String = "",
        val token: String = "",
        val loading: Boolean = false,
        val codes: List<UuCode> = emptyList(),
        val error: String? = null,
        /** 出错时服务器返回内容的片段。 */
        val errorBody: String? = null,
        /** 连接 / 复制的结果提示。 */
        val message: String? = null,
    )

    /**
     * The cast needs the Application to be App; any other Application class throws
     * ClassCastException when the view model is built.
     */
    private val container = (application as App).container
    private val settings = container.settings

    /** LY 票据只发给 LY 自己的主机。 */
    internal val client = UuServerClient(
        userAgent = "LyCloudPC/Android ${Build.VERSION.RELEASE}",
        lyHost = container.api.config.host,
    )

    /**
     * Starts with the stored address and token; loading is false and the list is empty until
     * refresh runs.
     */
    private val _ui = MutableStateFlow(UiState(serverUrl = settings.uuServerUrl, token = settings.uuToken))
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    fun setServerUrl(value: String) {
        // Settings is written before the state on every keystroke, so the stored value and the
        // shown value stay the same.
        settings.uuServerUrl = value
        _ui.update { it.copy(serverUrl = value) }
    }

    fun setToken(value: String) {
        settings.uuToken = value
        _ui.update { it.copy(token = value) }
    }

    /** 用当前地址和令牌拉连接码；已登录 LY 时把登录票据作为 bearer（只发给 LY 主机）。 */
    fun refresh() {
        // This snapshot supplies the address and token for the whole fetch; the fields are
        // disabled while it runs.
        val state = _ui.value
        // A repeat call during a running fetch does nothing.
        if (state.loading) return
        // Clears the old error, body and message up front but keeps the old codes on screen until
        // the result replaces them.
        _ui.update { it.copy(loading = true, error = null, errorBody = null, message = null) }
        viewModelScope.launch {
            // The network call runs on Dispatchers.IO. The state update after it runs back in
            // viewModelScope, on the main dispatcher.
            val result = withContext(Dispatchers.IO) {
                // A missing LY login becomes an empty string here.
                fetchResult(state.serverUrl, state, container.tokenStore.token.orEmpty())
            }
            // OkList replaces the whole list; an empty list from the server leads to the empty
            // hint on screen.
            _ui.update {
                when (result) {
                    is UuFetchResult.OkList -> it.copy(loading = false, codes = result.codes)
                    // The list is cleared so it never shows codes the current address/token did not return.
                    is UuFetchResult.Err -> it.copy(
                        loading = false, codes = emptyList(), error = result.message, errorBody = result.body,
                    )
                }
            }
        }
    }

    /** 拉起 UU 远程连接；没装时打开下载页。 */
    fun connect(code: UuCode) {
        val ctx = getApplication<Application>()
        // A when used as an expression must cover every LaunchResult case, and each case maps to
        // one message for the user.
        val text = when (val r = UuLauncher.connect(ctx, code, DEFAULT_CONTROLLED_LOGIN)) {
            UuLauncher.LaunchResult.DeepLink -> "已打开 UU 远程，正在连接 ${code.deviceId}"
            UuLauncher.LaunchResult.AppOpened -> "已打开 UU 远程，连接码已复制，请在 UU 远程里粘贴"
            // When the app is not installed, the Boolean from openDownload chooses between the
            // "opened the download page" text and the "please install first" text.
            UuLauncher.LaunchResult.NotInstalled ->
                if (UuLauncher.openDownload(ctx)) "未安装 UU 远程，已打开下载页" else "未安装 UU 远程，请先安装"
            is UuLauncher.LaunchResult.Failed -> r.message
        }
        _ui.update { it.copy(message = text) }
    }

    fun copy(code: UuCode) {
        // Only the message changes; the list and loading stay as they are.
        UuLauncher.copyCode(getApplication(), code.code)
        _ui.update { it.copy(message = "连接码已复制") }
    }

    private companion object {
        /** 服务器没给受控登录标记时按非受控登录连接。 */
        const val DEFAULT_CONTROLLED_LOGIN = false
    }
}
