/*
 * Builds the Compose screens for driver sign-in and account settings, all driven by a
 * DriverUiState and a set of callbacks. LoginScreen switches between a password form and an
 * SMS-code form; the SMS form counts down the resend wait and the code lifetime with a local
 * clock. AccountScreen groups push-notification settings, hall-sound preferences and a closure
 * request that goes through a confirmation dialog. The screens never change the state object
 * themselves: every action goes through a callback, and only local form fields and flags are held
 * in remembered state.
 */
package cn.velvivan.driver

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay

@Composable
internal fun LoginScreen(
    ui: DriverUiState,
    onLogin: (String, String) -> Unit,
    onRequestSms: (String) -> Unit,
    onSmsLogin: (String, String, String, Boolean) -> Unit,
    onDemo: (Boolean) -> Unit,
    onModeChange: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Saved across configuration changes, so the chosen sign-in form survives rotation; the SMS
    // form is the default.
    var passwordMode by rememberSaveable { mutableStateOf(false) }
    Box(modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).verticalScroll(rememberScrollState()).padding(24.dp), contentAlignment = Alignment.Center) {
        Card(Modifier.widthIn(max = 440.dp).fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
            Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Box(Modifier.size(44.dp).background(MaterialTheme.colorScheme.primary, RoundedCornerShape(12.dp)), Alignment.Center) {
                    Text("安", color = Color.White, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                }
                Text("安程司机", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
                if (passwordMode) {
                    PasswordSignIn(ui, onLogin)
                    LegalLinksRow(ui.legal)
                } else {
                    // The SMS form draws its own legal links row, which is why only the password
                    // branch adds one here.
                    SmsSignIn(ui, onRequestSms, onSmsLogin)
                }
                // The local mode flips first, then onModeChange lets the owner react, for example
                // by clearing an error that belonged to the other form.
                TextButton(onClick = { passwordMode = !passwordMode; onModeChange() }, enabled = !ui.busy) {
                    Text(if (passwordMode) "使用手机号验证码登录" else "使用密码登录")
                }
                if (ui.deviceDemoDriver || ui.deviceDemoVip) {
                    HorizontalDivider()
                    // The flag passed to onDemo picks the variant: false for the plain driver
                    // demo, true for the VIP demo.
                    if (ui.deviceDemoDriver) OutlinedButton(onClick = { onDemo(false) }, Modifier.fillMaxWidth(), enabled = !ui.busy) { Text("进入演示") }
                    if (ui.deviceDemoVip) OutlinedButton(onClick = { onDemo(true) }, Modifier.fillMaxWidth(), enabled = !ui.busy) { Text("进入 VIP 演示") }
                }
            }
        }
    }
}

@Composable
private fun PasswordSignIn(ui: DriverUiState, onLogin: (String, String) -> Unit) {
    // The account is saveable, but the password uses plain remember, so the password is not
    // written into saved instance state and is cleared when the activity is recreated.
    var account by rememberSaveable { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // An edit that would go past the cap is dropped whole rather than truncated, so pasting an
    // 81-character string leaves the field unchanged.
    OutlinedTextField(account, { if (it.length <= 80) account = it }, Modifier.fillMaxWidth(), enabled = !ui.busy, label = { Text("用户名 / 手机号 / 邮箱") }, singleLine = true)
    OutlinedTextField(password, { if (it.length <= 128) password = it }, Modifier.fillMaxWidth(), enabled = !ui.busy, label = { Text("密码") }, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), singleLine = true)
    ui.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    // The account must contain a non-blank character, but the password only has to be non-empty,
    // so a password made only of spaces is still sent.
    Button(onClick = { onLogin(account, password) }, Modifier.fillMaxWidth(), enabled = !ui.busy && account.isNotBlank() && password.isNotEmpty()) { Text(if (ui.busy) "登录中…" else "登录") }
}

@Composable
private fun SmsSignIn(
    ui: DriverUiState,
    onRequest: (String) -> Unit,
    onLogin: (String, String, String, Boolean) -> Unit,
) {
    // Starts from the phone number of any challenge already held in state, so returning to this
    // screen keeps the number the code was sent to.
    var phone by rememberSaveable { mutableStateOf(ui.smsSignIn?.phone ?: "") }
    // The challenge counts only while the typed phone still equals its phone. Editing the number
    // hides the countdown, the expiry note and registration fields, and disables login until a
    // code is requested for the new number.
    val sms = ui.smsSignIn?.takeIf { it.phone == phone }
    val registration = sms?.registrationRequired == true
    val challengeId = sms?.challenge?.id
    // Keyed on the challenge id, so each new challenge starts with an empty code. The name and
    // agreement fields below are reset the same way but are also saveable.
    var code by remember(challengeId) { mutableStateOf("") }
    var displayName by rememberSaveable(challengeId) { mutableStateOf("") }
    var agreed by rememberSaveable(challengeId) { mutableStateOf(false) }
    var now by remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // Restarts for each new challenge. It reads the `sms` captured when it launched, and when
    // there is no challenge it leaves `now` at its last value.
    LaunchedEffect(challengeId) {
        if (sms == null) return@LaunchedEffect
        // Tick until both the resend wait and the code lifetime are over.
        val lastTick = sms.receivedAtMillis + maxOf(sms.challenge.expiresInSeconds, sms.challenge.retryAfterSeconds) * 1000
        while (true) {
            now = SystemClock.elapsedRealtime()
            if (now >= lastTick) break
            delay(1_000)
        }
    }
    // Whole seconds since the code arrived, clamped at zero. Example: received at 10_000 ms with
    // now at 35_500 ms gives 25.
    val elapsed = sms?.let { ((now - it.receivedAtMillis).coerceAtLeast(0) / 1000) } ?: 0L
    // This can go negative once the wait has passed. With retry 60 and elapsed 25, waiting is 35
    // and the button reads as a 35-second countdown.
    val waiting = (sms?.challenge?.retryAfterSeconds ?: 0L) - elapsed
    val expired = sms != null && elapsed >= sms.challenge.expiresInSeconds
    // Both links must pass legalUri before the registration agreement can be ticked or
    // registration submitted.
    val linksReady = legalUri(ui.legal?.termsUrl) != null &&
        legalUri(ui.legal?.privacyUrl) != null
    OutlinedTextField(
        phone,
        { phone = it.filter { c -> c in '0'..'9' }.take(11) },
        Modifier.fillMaxWidth(),
        enabled = !ui.busy,
        label = { Text("手机号") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        singleLine = true,
    )
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        OutlinedTextField(
            code,
            { code = it.filter { c -> c in '0'..'9' }.take(6) },
            Modifier.weight(1f),
            enabled = !ui.busy,
            label = { Text("验证码") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
        )
        TextButton(
            onClick = { onRequest(phone) },
            enabled = !ui.busy && waiting <= 0 && domesticPhone.matches(phone),
        ) {
            Text(
                when {
                    waiting > 0 -> "${waiting}秒后重发"
                    sms != null -> "重新获取"
                    else -> "获取验证码"
                },
            )
        }
    }
    if (expired) {
        Text("验证码已过期，请重新获取。", color = MaterialTheme.colorScheme.error)
    }
    if (registration) {
        Text("注册后需提交司机和车辆资料。", color = MaterialTheme.colorScheme.onSurfaceVariant)
        OutlinedTextField(
            displayName,
            { if (it.length <= 40) displayName = it },
            Modifier.fillMaxWidth(),
            enabled = !ui.busy,
            label = { Text("姓名或称呼") },
            singleLine = true,
        )
        // The whole row is the toggle target and the Checkbox gets a null handler, so a tap
        // anywhere on the row flips `agreed` exactly once and reads as one checkbox to
        // accessibility services.
        Row(
            Modifier.fillMaxWidth().toggleable(
                value = agreed,
                enabled = !ui.busy && linksReady,
                role = Role.Checkbox,
                onValueChange = { agreed = it },
            ).padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Checkbox(agreed, null, enabled = !ui.busy && linksReady)
            Text("我已阅读并同意服务协议及隐私政策")
        }
    }
    LegalLinksRow(ui.legal)
    ui.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    Button(
        onClick = { onLogin(phone, code, displayName, agreed) },
        Modifier.fillMaxWidth(),
        enabled = !ui.busy && sms != null && !expired && smsCode.matches(code) &&
            (!registration || displayName.isNotBlank() && agreed && linksReady),
    ) {
        Text(
            when {
                ui.busy -> "处理中…"
                registration -> "注册并登录"
                else -> "登录 / 注册"
            },
        )
    }
}

@Composable
internal fun AccountScreen(
    ui: DriverUiState,
    onRequest: (String) -> Unit,
    onHallSound: (Boolean) -> Unit,
    onPreviewHallSound: () -> Unit,
    onPushOptIn: (Boolean) -> Unit,
    onRefreshPush: () -> Unit,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val closure = ui.closure
    // Keyed on the closure id and status, so a draft reason is discarded whenever the request
    // changes, for example after a rejection arrives.
    var reason by rememberSaveable(closure?.id, closure?.status) { mutableStateOf("") }
    var confirm by rememberSaveable { mutableStateOf(false) }
    var showValidation by rememberSaveable { mutableStateOf(false) }
    // A new request is possible only once the status has loaded and there is either no request or
    // a rejected one; a pending or approved request blocks it.
    val canClose = ui.closureLoaded && (closure == null || closure.status == "rejected")
    val enabled = !ui.loading && !ui.busy
    // When a request becomes pending or approved, usually after a successful submit, the saveable
    // dialog flag is cleared. Otherwise it would stay true and the dialog would reopen if the
    // status later became rejected.
    LaunchedEffect(closure?.id, closure?.status) {
        if (closure?.status in setOf("pending", "approved")) {
            confirm = false
            showValidation = false
        }
    }
    ContentColumn(ui.error, onRefresh, modifier = modifier, loading = ui.loading) {
        PushSettings(ui, onPushOptIn, onRefreshPush)
        DriverPreferenceCard(ui.hallSoundEnabled, onHallSound, onPreviewHallSound)
        SectionCard("注销账号") {
            if (!ui.closureLoaded) Text("状态加载中。") else closure?.let {
                // Only a rejected request gets the danger tone; every other status, including
                // unknown ones, uses the pending tone.
                StatusTag(closureLabel(it.status), if (it.status == "rejected") TagTone.Danger else TagTone.Pending)
            } ?: Text("您可向平台提交注销申请；审核通过后账号将无法继续使用。")
            FilledTonalButton(
                onClick = { showValidation = false; confirm = true },
                enabled = enabled && canClose,
                colors = ButtonDefaults.filledTonalButtonColors(containerColor = MaterialTheme.colorScheme.errorContainer, contentColor = MaterialTheme.colorScheme.onErrorContainer),
            ) { Text(if (closure?.status == "rejected") "重新提交注销" else "提交注销申请") }
        }
    }
    // Also gated on canClose, so the dialog disappears at once when the closure status stops
    // allowing a new request.
    if (confirm && canClose) {
        AlertDialog(
            onDismissRequest = { if (!ui.busy) confirm = false },
            title = { Text("提交注销申请？") },
            text = { Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("提交后由平台审核。审核通过后将无法使用此账号登录。")
                OutlinedTextField(
                    reason,
                    { if (it.length <= ACCOUNT_CLOSURE_REASON_LIMIT) reason = it; showValidation = false },
                    Modifier.fillMaxWidth(),
                    enabled = enabled,
                    label = { Text("请填写注销原因（必填）*") },
                    supportingText = { Text("${reason.length}/$ACCOUNT_CLOSURE_REASON_LIMIT") },
                    maxLines = 4,
                    minLines = 2,
                )
                // ui.error is shared with the rest of the screen, so it appears in the dialog only
                // after a submit attempt from here.
                if (showValidation) {
                    ui.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            } },
            confirmButton = {
                Button(
                    onClick = {
                        showValidation = true
                        onRequest(reason)
                    },
                    enabled = enabled && reason.isNotBlank(),
                ) { Text(if (ui.busy) "处理中…" else "确认提交") }
            },
            dismissButton = {
                TextButton(onClick = { confirm = false }, enabled = !ui.busy) { Text("取消") }
            },
        )
    }
}

@Composable
internal fun PushSettings(
    ui: DriverUiState,
    onOptIn: (Boolean) -> Unit,
    onRefresh: () -> Unit,
) {
    val context = LocalContext.current
    val permission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { onRefresh() }
    // Read on each recomposition and not observed, so a change made in system settings shows only
    // after something else recomposes this card.
    val systemEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
    // Opens this app's notification page in system settings; a device without that screen gets a
    // toast instead of a crash.
    val openSettings = {
        try {
            context.startActivity(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
            )
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(context, "可在系统设置的应用通知中开启。", Toast.LENGTH_SHORT).show()
        }
    }
    SectionCard("订单通知") {
        // Checking, Connecting, Failed, Unconfigured and Unavailable show no tag, only the
        // description below.
        when (ui.pushState) {
            DriverPushState.On -> StatusTag("已开启", TagTone.Success)
            DriverPushState.Off -> StatusTag("未开启")
            DriverPushState.PermissionNeeded -> StatusTag("等待系统授权", TagTone.Pending)
            else -> Unit
        }
        // This `when` has no else branch, so adding a DriverPushState value stops it from
        // compiling until that value gets a description.
        val description = when (ui.pushState) {
            DriverPushState.On -> "离开应用时也可接收订单提醒。"
            DriverPushState.Off -> "开启后可收到接单结果、改派和订单进度提醒。"
            DriverPushState.PermissionNeeded -> "在系统设置中允许通知后即可接收提醒。"
            DriverPushState.Checking -> "正在检查通知服务。"
            DriverPushState.Connecting -> "正在连接通知服务。"
            DriverPushState.Failed -> "通知设置暂未同步，可稍后重试。"
            DriverPushState.Unconfigured,
            DriverPushState.Unavailable -> "系统通知暂未开放，可在「消息」查看订单动态。"
        }
        Text(description)
        if (ui.pushOptedIn) {
            OutlinedButton(onClick = { onOptIn(false) }) { Text("关闭系统通知") }
        } else if (ui.pushState == DriverPushState.Off) {
            // The enable button appears only when the user has not opted in and the state is Off.
            OutlinedButton(
                onClick = {
                    onOptIn(true)
                    if (!systemEnabled) {
                        // The runtime prompt applies only on API 33 and later while
                        // POST_NOTIFICATIONS is not granted. Older devices, or a granted
                        // permission with notifications switched off, are sent to system settings
                        // instead.
                        val shouldRequestPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                            ContextCompat.checkSelfPermission(
                                context,
                                Manifest.permission.POST_NOTIFICATIONS,
                            ) != PackageManager.PERMISSION_GRANTED
                        if (shouldRequestPermission) {
                            permission.launch(Manifest.permission.POST_NOTIFICATIONS)
                        } else {
                            openSettings()
                        }
                    }
                },
            ) { Text("开启系统通知") }
        }
        // The settings shortcut shows when the system is waiting for permission, or when the user
        // opted in but notifications are off system-wide, unless push is Unavailable.
        if (
            ui.pushState == DriverPushState.PermissionNeeded ||
            (!systemEnabled && ui.pushOptedIn && ui.pushState != DriverPushState.Unavailable)
        ) {
            TextButton(onClick = openSettings) { Text("打开系统设置") }
        }
        // Retry is offered only in the Failed and Connecting states.
        if (
            ui.pushState == DriverPushState.Failed ||
            ui.pushState == DriverPushState.Connecting
        ) {
            TextButton(onClick = onRefresh) { Text("重试") }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun LegalLinksRow(legal: LegalLinks?) {
    // A FlowRow lets the two links wrap onto a second line on narrow screens.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        LegalLink("服务协议", legal?.termsUrl)
        LegalLink("隐私政策", legal?.privacyUrl)
    }
}

@Composable
private fun LegalLink(label: String, rawUrl: String?) {
    val context = LocalContext.current
    val uri = legalUri(rawUrl)
    // A link that fails legalUri is disabled, and its label gets a suffix saying it is not
    // configured yet.
    TextButton(
        onClick = {
            try {
                // Any app that handles https VIEW intents may open it; with none installed, a
                // toast is shown.
                context.startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (_: ActivityNotFoundException) {
                Toast.makeText(context, "当前设备没有可用的浏览器。", Toast.LENGTH_SHORT).show()
            }
        },
        enabled = uri != null,
    ) { Text(if (uri != null) label else "$label（待配置）") }
}

// Only https links with a host are opened.
private fun legalUri(url: String?): Uri? {
    // A null URL gives null. Uri.parse does not check syntax, so rejection happens only in the
    // next line.
    val uri = url?.let { Uri.parse(it) } ?: return null
    return uri.takeIf { it.scheme == "https" && it.host?.isNotBlank() == true }
}

/**
 * Maps the three known statuses to labels; any other string, including a new server status, gets a
 * generic "status pending update" label.
 */
internal fun closureLabel(status: String): String = when (status) {
    "pending" -> "待审核"; "approved" -> "已通过审核"; "rejected" -> "未通过审核"; else -> "状态待更新"
}
