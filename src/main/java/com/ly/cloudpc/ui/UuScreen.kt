/*
 * Draws the UU connection-code page from the state that UuViewModel publishes. It sends text edits
 * and button taps back through setServerUrl, setToken, refresh, connect and copy, and shows the
 * fields, status lines and one card per code in a single lazy list. The view model owns all state,
 * and this screen only reads it. While `loading` is true, both fields and the fetch button are
 * disabled, so no second fetch can be started from here.
 */
package com.ly.cloudpc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ly.cloudpc.uuyc.UuCode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** UU 远程连接码页：填服务器地址和令牌，获取列表，逐条连接或复制。 */
@Composable
fun UuScreen(viewModel: UuViewModel, onBack: () -> Unit) {
    // collectAsStateWithLifecycle stops collecting while the screen is below STARTED, so updates
    // made in the background show up only once the screen is visible again.
    val ui by viewModel.ui.collectAsStateWithLifecycle()

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
            }
            Text("UU 远程连接码", style = MaterialTheme.typography.titleLarge)
        }
        // One scrolling list, so the fields, the messages and every code stay reachable on a short screen.
        LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
            item {
                Text(
                    "从服务器获取设备连接码，一键拉起 UU 远程。地址是 LY 服务器时自动带上当前登录。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            item {
                // Each keystroke goes straight to setServerUrl, which also stores it in settings;
                // the field always shows ui.serverUrl, so what you see is what the view model last
                // stored.
                OutlinedTextField(
                    value = ui.serverUrl,
                    onValueChange = viewModel::setServerUrl,
                    label = { Text("服务器地址") },
                    placeholder = { Text("https://example.com/uuyc") },
                    singleLine = true,
                    enabled = !ui.loading,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            item {
                OutlinedTextField(
                    value = ui.token,
                    onValueChange = viewModel::setToken,
                    label = { Text("访问令牌（可留空）") },
                    singleLine = true,
                    enabled = !ui.loading,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            item {
                // The button is disabled while loading, and refresh itself also returns early when
                // loading is set, so a tap that slips through still starts nothing.
                Button(onClick = viewModel::refresh, enabled = !ui.loading, modifier = Modifier.fillMaxWidth()) {
                    // The spinner and spacer are inserted only while loading, which moves the
                    // label right by 18 + 8 dp during a fetch.
                    if (ui.loading) {
                        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                    }
                    Text(if (ui.loading) "获取中…" else "获取连接码")
                }
            }
            // error, errorBody and message each add an item only when non-null; refresh clears all
            // three at the start of a fetch, so stale text disappears as soon as loading begins.
            ui.error?.let { error ->
                item {
                    Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
            ui.errorBody?.let { body ->
                item {
                    // The response snippet is wrapped in a SelectionContainer so the user can
                    // select and copy it.
                    SelectionContainer {
                        Text(
                            "返回内容：$body",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
            ui.message?.let { message ->
                item {
                    Text(message, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
                }
            }
            // The empty hint needs all three conditions: no codes, no fetch running and no error.
            // After a failed fetch the list is empty too, but the error line shows instead of the
            // hint.
            if (ui.codes.isEmpty() && !ui.loading && ui.error == null) {
                item {
                    Text(
                        "暂无连接码，填写服务器地址后点「获取连接码」。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            // The key joins deviceId and code with a NUL character, so pairs such as ("ab","c")
            // and ("a","bc") get different keys. The list must not hold two entries with the same
            // device and code, because LazyColumn keys must be unique.
            items(ui.codes, key = { "${it.deviceId}\u0000${it.code}" }) { code ->
                UuCodeCard(code, onConnect = { viewModel.connect(code) }, onCopy = { viewModel.copy(code) })
            }
        }
    }
}

/**
 * Shows one code as a card with a title, device, code, an expiry line and two buttons; the buttons
 * only call the lambdas passed in.
 */
@Composable
private fun UuCodeCard(code: UuCode, onConnect: () -> Unit, onCopy: () -> Unit) {
    Card(
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // A name that is empty or only spaces falls back to the device ID as the title.
            Text(code.name.ifBlank { code.deviceId }, style = MaterialTheme.typography.titleMedium)
            Text("设备：${code.deviceId}", style = MaterialTheme.typography.bodyMedium)
            Text("连接码：${code.code}", style = MaterialTheme.typography.bodyMedium)
            // expiresAt is in seconds, hence the × 1000 for Date; for example, 1700000000 becomes
            // 1700000000000 ms. It is formatted in the device's default time zone, and null shows
            // the "no expiry stated" text instead.
            Text(
                code.expiresAt?.let { "有效期至 " + SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(it * 1000)) }
                    ?: "未注明有效期",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Both buttons sit at the right end, with copy as a text button and connect as the
            // filled main action.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onCopy) { Text("复制") }
                Spacer(Modifier.width(8.dp))
                Button(onClick = onConnect) { Text("连接") }
            }
        }
    }
}
