/*
 * Publishes terminal snapshots on a timer until the given scope is no longer active, which is
 * checked before each wait.
 */
package com.ly.cloudpc.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** 作用域存活期间每 40ms 发布一次终端快照 */
internal suspend fun publishTerminalLoop(model: SshViewModel, scope: CoroutineScope) {
    while (scope.isActive) {
        // Waiting first puts the first publish 40 ms after start; cancellation during delay ends
        // the loop.
        delay(40)
        model.publishTerminal()
    }
}
