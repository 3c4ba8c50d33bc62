/*
 * Watches connection states and acts only on Launched: it sends one message through the view
 * model's message channel and then resets the coordinator, and every other state is ignored.
 */
package com.ly.cloudpc.ui

import com.ly.cloudpc.connect.ConnectState
import kotlinx.coroutines.flow.FlowCollector

/** 收集器：把 ConnectState.Launched 转成 messages 提示。 */
internal class LaunchedStateCollector(
    private val viewModel: PcListViewModel,
) : FlowCollector<ConnectState> {
    override suspend fun emit(value: ConnectState) {
        if (value is ConnectState.Launched) {
            // The wording depends on whether the password was copied to the clipboard.
            val msg = if (value.passwordInClipboard) {
                "已打开${value.engineName}，密码已复制到剪贴板（60 秒后自动清除），在密码框长按粘贴即可"
            } else {
                "已通过${value.engineName}连接「${value.pcName}」"
            }
            viewModel._messages.send(msg)
            viewModel.coordinator.reset()
        }
    }
}
