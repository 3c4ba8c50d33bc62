/*
 * Builds the dialog used to add a local machine, submit one to the cloud, or edit an existing
 * submission. MachineFormDialog keeps one remembered MutableState per field, seeded from the view
 * model's prefill, and works out the cloud and cooldown flags. It passes all of that into
 * MachineFormDialogContent, which it invokes inside a Dialog surface. The content binds each field
 * to its state, shows per-field errors keyed by field names such as "rdp_host", and disables input
 * while a submission is in flight. On submit, currentMachineFormInput copies the prefill with the
 * current field values, and the result goes to the view model's submitForm.
 */
package com.ly.cloudpc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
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
import androidx.compose.ui.window.DialogProperties

private class MachineFormDialogContent(
    private val mode: FormMode,
    private val submitDisabled: Boolean,
    private val submitting: Boolean,
    private val onModeChange: (FormMode) -> Unit,
    private val cloud: Boolean,
    private val nameState: MutableState<String>,
    private val fieldErrors: Map<String, String>,
    private val hostState: MutableState<String>,
    private val domainState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val regionState: MutableState<String>,
    private val systemState: MutableState<String>,
    private val noteState: MutableState<String>,
    private val cooldownActive: Boolean,
    private val cooldownRemaining: Long?,
    private val generalText: String?,
    private val portState: MutableState<String>,
    private val accountState: MutableState<String>,
    private val passwordlessState: MutableState<Boolean>,
    private val onDismiss: () -> Unit,
    private val onSubmit: (MachineFormInput) -> Unit,
    private val prefill: MachineFormInput?,
    private val canSubmit: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 18.dp)) {
            Text(
                when (mode) {
                    FormMode.LOCAL -> "添加云电脑"
                    FormMode.CLOUD_NEW -> "提交云电脑"
                    FormMode.CLOUD_EDIT -> "修改这台提交"
                },
                style = MaterialTheme.typography.titleLarge,
            )
            Spacer(Modifier.height(10.dp))

            // weight(1f, fill = false) lets this column take only the height it needs, up to the
            // space left over. Long forms then scroll inside it while the button row below stays
            // on screen.
            Column(
                modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Edit mode shows no toggle, so an edit cannot be switched to a new or local
                // entry. When submitDisabled is set, only LOCAL is offered, but the toggle still
                // appears.
                if (mode != FormMode.CLOUD_EDIT) {
                    ModeToggle(
                        options = if (submitDisabled) listOf(FormMode.LOCAL)
                        else listOf(FormMode.LOCAL, FormMode.CLOUD_NEW),
                        selected = mode,
                        enabled = !submitting,
                        onSelect = onModeChange,
                    )
                }

                // Because cloud means formMode != LOCAL, the else branch is reached only for
                // CLOUD_NEW.
                val hint = when {
                    !cloud -> "只保存在这台手机上（系统密钥库加密），不会上传服务器，别人看不到。"

                    mode == FormMode.CLOUD_EDIT -> "改地址、端口、账号或密码会重新排队审核；" +
                        "只改名称、区域、备注不用。密码留空表示不改。"

                    else -> "提交后由管理员核验地址和账号。通过之前只有你能看到它，也连不上；" +
                        "密码在服务器加密保存，任何地方都不会再显示一次。"
                }
                Text(
                    hint,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
                // Only the label text differs between cloud and local modes; the value is passed
                // on unchanged either way.
                LabeledField(nameState.value, { nameState.value = it }, when {
                    cloud -> "名称"

                    else -> "名称（留空用地址）"
                }, enabled = !submitting, error = fieldErrors["name"])

                LabeledField(
                    hostState.value,
                    { hostState.value = it.trim() },
                    "地址（IP 或域名）",
                    enabled = !submitting,
                    error = fieldErrors["rdp_host"],
                    placeholder = "203.0.113.xx",
                    keyboardType = KeyboardType.Uri,
                )

                Row(verticalAlignment = Alignment.CenterVertically) {
                    LabeledField(
                        portState.value,
                        // Digits only, at most five characters
                        { portState.value = it.filter { c -> c.isDigit() }.take(5) },
                        "端口",
                        enabled = !submitting,
                        error = fieldErrors["rdp_port"],
                        keyboardType = KeyboardType.Number,
                        modifier = Modifier.weight(1f).widthIn(max = 110.dp),
                    )
                    Spacer(Modifier.width(10.dp))
                    // Weights 1 and 2 split the row, and the port field is further capped at 110
                    // dp, so the account field takes the remaining width.
                    LabeledField(accountState.value, { accountState.value = it },
                        "Windows 账号",
                        enabled = !submitting,
                        error = fieldErrors["rdp_user"],
                        modifier = Modifier.weight(2f))
                }

                LabeledField(
                    domainState.value,
                    { domainState.value = it },
                    "域（留空表示不加域）",
                    enabled = !submitting,
                    error = fieldErrors["rdp_domain"],
                    modifier = Modifier.fillMaxWidth())
                // The field is disabled while the passwordless box is checked. masked = true also
                // switches the keyboard to the password type. ImeAction.Done ends the keyboard
                // flow here, because the other fields use the default Next.
                LabeledField(
                    passwordState.value,
                    { passwordState.value = it },
                    when {
                        mode == FormMode.CLOUD_EDIT -> "Windows 密码（留空表示不改）"
                        else -> "Windows 密码（没有密码就留空）"
                    },
                    enabled = !submitting && !passwordlessState.value,
                    error = fieldErrors["rdp_password"],
                    masked = true,
                    imeAction = ImeAction.Done,
                    modifier = Modifier.fillMaxWidth())

                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = passwordlessState.value,
                        onCheckedChange = {
                            passwordlessState.value = it
                            // A passwordless account must not keep a typed password
                            if (it) passwordState.value = ""
                        },
                        enabled = !submitting,
                    )
                    Text("这个 Windows 账号没有密码（空密码登录）", style = MaterialTheme.typography.bodySmall)
                }

                // Region, system and note are edited only in cloud modes. In local mode their
                // states still keep the prefill values, and currentMachineFormInput still copies
                // them into the submitted input.
                if (cloud) {
                    LabeledField(
                        regionState.value,
                        { regionState.value = it },
                        "区域（可选，如 华东）",
                        enabled = !submitting,
                        modifier = Modifier.fillMaxWidth())
                    LabeledField(systemState.value, { systemState.value = it },
                                "系统（可选，如 Win11）",
                                enabled = !submitting, modifier = Modifier.fillMaxWidth())
                    LabeledField(noteState.value, { noteState.value = it },
                                "备注（可选，审核员能看到）",
                                enabled = !submitting, modifier = Modifier.fillMaxWidth())
                }


                // cooldownActive is already false outside cloud modes, so local saves never show
                // this line. The ?: 0L only matters if a null is passed, which MachineFormDialog
                // never does.
                if (cooldownActive) {
                    Text(
                        "还在提交冷却里，${formatCooldown(cooldownRemaining ?: 0L)}后再提交一次。",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // A form-wide error from the view model, shown below the field-level errors.
                generalText?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
                }
            }

            Spacer(Modifier.height(14.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Cancel is disabled during submission, matching the guarded onDismissRequest in
                // MachineFormDialog.
                TextButton(onClick = onDismiss, enabled = !submitting) {
                    DismissButtonLabel()
                }
                Spacer(Modifier.width(8.dp))
                // The input is assembled when the button is clicked, so it reflects the field
                // values at that moment. canSubmit is false while submitting or during an active
                // cloud cooldown.
                Button(
                    onClick = {
                        onSubmit(
                            currentMachineFormInput(
                                prefill = prefill,
                                nameState = nameState,
                                hostState = hostState,
                                portState = portState,
                                accountState = accountState,
                                passwordState = passwordState,
                                passwordlessState = passwordlessState,
                                domainState = domainState,
                                regionState = regionState,
                                systemState = systemState,
                                noteState = noteState,
                            )
                        )
                    },
                    enabled = canSubmit,
                ) {
                    // The label changes by mode and becomes a spinner while submitting; see
                    // SubmitButtonContent.
                    SubmitButtonContent(submitting, mode)
                }
            }
        }
    }
}

/**
 * 添加 / 提交 / 修改机器的弹窗。字段状态按 [PcListViewModel.UiState.formPrefill] 播种，
 * 预填一变（换了一条要改的提交、从本地机转提交）就重新播种。
 * [cooldownRemaining] 是列表页每秒重算的剩余冷却秒数，只对云端模式起作用。
 */
@Composable
fun MachineFormDialog(vm: PcListViewModel, ui: PcListViewModel.UiState, cooldownRemaining: Long) {
    val prefill = ui.formPrefill
    // Each state is keyed on prefill. While prefill stays equal, the user's edits persist. When it
    // changes, every field is rebuilt from the new prefill and any unsaved edits are dropped.
    val nameState = remember(prefill) { mutableStateOf(prefill.name) }
    val hostState = remember(prefill) { mutableStateOf(prefill.host) }
    val portState = remember(prefill) { mutableStateOf(prefill.portText) }
    val accountState = remember(prefill) { mutableStateOf(prefill.account) }
    val passwordState = remember(prefill) { mutableStateOf(prefill.password) }
    val passwordlessState = remember(prefill) { mutableStateOf(prefill.passwordless) }
    val domainState = remember(prefill) { mutableStateOf(prefill.domain) }
    val regionState = remember(prefill) { mutableStateOf(prefill.region) }
    val systemState = remember(prefill) { mutableStateOf(prefill.os) }
    val noteState = remember(prefill) { mutableStateOf(prefill.note) }
    // Both CLOUD_NEW and CLOUD_EDIT count as cloud.
    val cloud = ui.formMode != FormMode.LOCAL
    // For example, with 30 seconds remaining in LOCAL mode this is false and saving stays enabled.
    // In CLOUD_NEW the same 30 makes it true until the caller passes 0.
    val cooldownActive = cloud && cooldownRemaining > 0L
    // Every state object is passed by reference, so the content writes straight into the states
    // remembered here.
    val content = MachineFormDialogContent(
        mode = ui.formMode,
        submitDisabled = ui.submitDisabled,
        submitting = ui.formSubmitting,
        onModeChange = vm::selectFormMode,
        cloud = cloud,
        nameState = nameState,
        fieldErrors = ui.formFieldErrors,
        hostState = hostState,
        domainState = domainState,
        passwordState = passwordState,
        regionState = regionState,
        systemState = systemState,
        noteState = noteState,
        cooldownActive = cooldownActive,
        cooldownRemaining = cooldownRemaining,
        generalText = ui.formError,
        portState = portState,
        accountState = accountState,
        passwordlessState = passwordlessState,
        onDismiss = vm::dismissForm,
        onSubmit = vm::submitForm,
        prefill = prefill,
        canSubmit = !ui.formSubmitting && !cooldownActive,
    )
    // usePlatformDefaultWidth = false removes the platform's width cap, so the Surface below can
    // span 92% of the screen width.
    Dialog(
        // A request in flight keeps the dialog open, the same as the disabled cancel button.
        onDismissRequest = { if (!ui.formSubmitting) vm.dismissForm() },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(0.92f),
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surface,
        ) { content() }
    }
}

/** 本地 / 云端模式切换，[options] 里只有一项时也照样显示（表示当前只能存本机）。 */
@Composable
fun ModeToggle(
    options: List<FormMode>,
    selected: FormMode,
    enabled: Boolean,
    onSelect: (FormMode) -> Unit,
) {
    // An empty options list draws an empty row. A single option still draws one chip, as the KDoc
    // above describes.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { mode ->
            FilterChip(
                selected = mode == selected,
                onClick = { if (mode != selected) onSelect(mode) },
                enabled = enabled,
                label = {
                    Text(
                        when (mode) {
                            FormMode.LOCAL -> "仅本机"
                            FormMode.CLOUD_NEW -> "提交到云端"
                            FormMode.CLOUD_EDIT -> "修改提交"
                        },
                    )
                },
            )
        }
    }
}

/** 单行输入框，[error] 不为 null 时标红并显示在框下。 */
@Composable
fun LabeledField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    enabled: Boolean = true,
    error: String? = null,
    placeholder: String? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    masked: Boolean = false,
    imeAction: ImeAction = ImeAction.Next,
    modifier: Modifier = Modifier.fillMaxWidth(),
) {
    // placeholder and supportingText get a slot only when their string is non-null. isError
    // follows error, so the red outline and the message below always appear together. When masked
    // is true, the Password keyboard overrides any keyboardType passed in.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        label = { Text(label) },
        placeholder = placeholder?.let { { Text(it) } },
        isError = error != null,
        supportingText = error?.let { { Text(it) } },
        singleLine = true,
        visualTransformation = if (masked) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            keyboardType = if (masked) KeyboardType.Password else keyboardType,
            imeAction = imeAction,
        ),
    )
}

@Composable
fun DismissButtonLabel() {
    Text("取消")
}

/** 提交按钮的内容：提交中转圈，否则按模式给出动作名。 */
@Composable
fun SubmitButtonContent(submitting: Boolean, mode: FormMode) {
    // The spinner uses onPrimary so it shows against the filled button's background. At 16 dp with
    // a 2 dp stroke, it fits the button's text height beside the label.
    if (submitting) {
        CircularProgressIndicator(
            Modifier.size(16.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.dp,
        )
        Spacer(Modifier.width(8.dp))
        Text("提交中…")
    } else {
        Text(
            when (mode) {
                FormMode.LOCAL -> "保存"
                FormMode.CLOUD_NEW -> "提交审核"
                FormMode.CLOUD_EDIT -> "保存修改"
            },
        )
    }
}

/**
 * 按当前字段值拼出表单输入；表单里没有的字段（安全层）沿用预填。
 */
fun currentMachineFormInput(
    prefill: MachineFormInput?,
    nameState: MutableState<String>,
    hostState: MutableState<String>,
    portState: MutableState<String>,
    accountState: MutableState<String>,
    passwordState: MutableState<String>,
    passwordlessState: MutableState<Boolean>,
    domainState: MutableState<String>,
    regionState: MutableState<String>,
    systemState: MutableState<String>,
    noteState: MutableState<String>,
): MachineFormInput = (prefill ?: MachineFormInput()).copy(
    name = nameState.value,
    host = hostState.value,
    portText = portState.value,
    account = accountState.value,
    password = passwordState.value,
    passwordless = passwordlessState.value,
    domain = domainState.value,
    region = regionState.value,
    os = systemState.value,
    note = noteState.value,
)
