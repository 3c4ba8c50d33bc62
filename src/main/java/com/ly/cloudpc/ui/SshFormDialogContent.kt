/*
 * Shows a modal form for one SSH server's name, host, port, username and password. SshFormDialog
 * seeds five MutableState holders from prefill and passes them to SshFormDialogContent, a
 * composable lambda object that draws the fields and buttons inside the Dialog's Surface. Each
 * keystroke writes back into its own state. Submitting packs the current raw strings, the port
 * still as text, into a new SshFormInput for onSubmit. Any error message comes from the caller and
 * is drawn below the fields.
 */
package com.ly.cloudpc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

// Body of the dialog for adding or editing an SSH server entry.
private class SshFormDialogContent(
    private val editing: Boolean,
    private val nameState: MutableState<String>,
    private val hostState: MutableState<String>,
    private val portState: MutableState<String>,
    private val userState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val error: String?,
    private val onDismiss: () -> Unit,
    private val onSubmit: (SshFormInput) -> Unit,
) : @Composable () -> Unit {
    /**
     * Called from SshFormDialog inside the Surface; it reads each state's value during
     * composition, so any edit recomposes this body.
     */
    @Composable
    override fun invoke() {
        // verticalScroll keeps the lower fields and the buttons reachable when the keyboard or a
        // short screen leaves the dialog too little height.
        Column(
            Modifier
                .padding(18.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                if (editing) "修改 SSH 服务器" else "添加 SSH 服务器",
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                "只保存在这台手机上（Keystore 加密），不会上传到 Acme 的服务器。",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Each Field shows its state's value and writes every edit back to that same state;
            // without the write-back the typed text would be replaced by the old value on the next
            // recomposition.
            Field("备注名称", nameState.value, { nameState.value = it })
            Field("地址（IP 或域名）", hostState.value, { hostState.value = it })
            // The port stays a String here; KeyboardType.Number only picks the keyboard layout, so
            // non-digit text can still reach onSubmit.
            Field(
                "端口",
                portState.value,
                { portState.value = it },
                keyboardType = KeyboardType.Number,
            )
            Field("用户名", userState.value, { userState.value = it })
            // The password field ends the IME chain with Done, while the other fields use Field's
            // default of Next.
            Field(
                "密码",
                passwordState.value,
                { passwordState.value = it },
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done,
                isPassword = true,
            )
            // The message appears only when the caller passes a non-null error.
            if (error != null) {
                Text(
                    error,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Cancel uses the same onDismiss callback as the dialog's own dismiss request.
                TextButton(onClick = onDismiss) {
                    Text("取消")
                }
                Spacer(Modifier.width(8.dp))
                // Each click builds a fresh SshFormInput from the states' current values; this
                // code neither closes the dialog nor checks the input, leaving both to the caller.
                Button(
                    onClick = {
                        onSubmit(
                            SshFormInput(
                                nameState.value,
                                hostState.value,
                                portState.value,
                                userState.value,
                                passwordState.value,
                            ),
                        )
                    },
                ) {
                    Text(if (editing) "保存" else "添加")
                }
            }
        }
    }
}

/** 添加 / 修改 SSH 服务器的弹窗；输入框的内容从 [prefill] 起步。 */
@Composable
fun SshFormDialog(
    editing: Boolean,
    prefill: SshFormInput,
    error: String?,
    onDismiss: () -> Unit,
    onSubmit: (SshFormInput) -> Unit,
) {
    // The remember key is prefill. While prefill stays equal across recompositions, the user's
    // edits survive; a prefill that compares unequal recreates all five states and discards those
    // edits.
    val nameState = remember(prefill) { mutableStateOf(prefill.name) }
    val hostState = remember(prefill) { mutableStateOf(prefill.host) }
    val portState = remember(prefill) { mutableStateOf(prefill.portText) }
    val userState = remember(prefill) { mutableStateOf(prefill.username) }
    val passwordState = remember(prefill) { mutableStateOf(prefill.password) }
    // Rebuilt on every recomposition, but it holds the state objects rather than their values, so
    // it always reads the latest text.
    val content = SshFormDialogContent(
        editing, nameState, hostState, portState, userState, passwordState, error, onDismiss, onSubmit,
    )
    // onDismissRequest fires for the platform dismiss gestures, such as back or a tap outside the
    // dialog.
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.surface) { content() }
    }
}

/** 单行输入框：标签在框上，密码框显示为圆点。 */
@Composable
private fun Field(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Next,
    isPassword: Boolean = false,
) {
    // singleLine keeps Enter from inserting a newline, so the keyboard shows the chosen IME action
    // instead.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
        modifier = Modifier.fillMaxWidth(),
    )
}
