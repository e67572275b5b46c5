/*
 * Sets up the app's single activity and the Compose root that draws every driver screen.
 * MainActivity gets a DriverViewModel, passes notification-click intents to DriverPushEvents, and
 * hosts DriverApp under the VelvivanColors theme. DriverApp collects the model's ui state and the
 * click and return event flows. It runs lifecycle-bound effects for foreground work, the Hall
 * location loop, pending events and notices, then picks one screen by ui.section. A restoring
 * screen shows until the session check ends, and the login screen shows while no user is set.
 * Every screen callback goes back into the model, whose new ui state drives recomposition.
 */
package cn.velvivan.driver

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner

/** The app's one activity; a notification click arrives as its intent, at create or later. */
class MainActivity : ComponentActivity() {
    /**
     * AndroidViewModelFactory builds the model with the application, so the same instance outlives
     * configuration changes and is what DriverApp reads on every recomposition.
     */
    private val model: DriverViewModel by viewModels { ViewModelProvider.AndroidViewModelFactory(application) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only a fresh create reads the launch intent; after recreation getIntent returns the same
        // intent again, so skipping it stops one click from being handled twice.
        if (savedInstanceState == null) notificationClick(intent)
        setContent { MaterialTheme(colorScheme = VelvivanColors) { DriverApp(model) } }
    }

    /**
     * While the activity already exists, a later notification click arrives here instead of
     * through onCreate and is forwarded the same way.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        notificationClick(intent)
    }

    // JPush hands a clicked notification's JSON extras over under this key.
    private fun notificationClick(intent: Intent?) {
        // A null intent or any other action is ignored; the extra may be null and is handed on
        // unchanged.
        if (intent?.action == DRIVER_NOTIFICATION_ACTION) DriverPushEvents.notifyClick(intent.getStringExtra("JMessageExtra"))
    }
}

/**
 * Colour roles not listed here keep the lightColorScheme defaults; the online dot reads secondary
 * from this value directly rather than from the theme.
 */
internal val VelvivanColors: ColorScheme = lightColorScheme(
    primary = Color(0xFF1858C9),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE8F0FF),
    onPrimaryContainer = Color(0xFF12396D),
    secondary = Color(0xFF46617E),
    background = Color(0xFFF4F7FB),
    onBackground = Color(0xFF17283F),
    surface = Color.White,
    onSurface = Color(0xFF17283F),
    surfaceVariant = Color(0xFFEAF0F7),
    onSurfaceVariant = Color(0xFF485D75),
    outline = Color(0xFF6D819A),
    outlineVariant = Color(0xFFDCE5F2),
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DriverApp(model: DriverViewModel) {
    // Collection pauses while the lifecycle is below STARTED, so ui only follows model changes
    // while the activity is visible.
    val ui by model.ui.collectAsStateWithLifecycle()
    val snackbars = remember { SnackbarHostState() }
    val lifecycle = LocalLifecycleOwner.current
    val notificationClick by DriverPushEvents.clicks.collectAsStateWithLifecycle()
    val wechatReturned by DriverWechatEvents.returned.collectAsStateWithLifecycle()

    // Repeats the foreground work each time the activity is resumed.
    LaunchedEffect(lifecycle) { lifecycle.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) { model.activateForeground() } }
    // The keys make the effect rerun when the click, the user id, checkingSession or busy change,
    // so a click held back during a busy request is tried again once busy turns false.
    LaunchedEffect(notificationClick, ui.user?.id, ui.checkingSession, ui.busy) {
        val click = notificationClick
        // The user is checked before consumeClick, so a click that arrives while signed out stays
        // until a driver signs in.
        if (click != null && !ui.checkingSession && !ui.busy && ui.user != null && DriverPushEvents.consumeClick(click)) model.openNotification(click)
    }
    LaunchedEffect(wechatReturned, ui.user?.id, ui.checkingSession) {
        // consumeReturn runs before the user check, so a return seen with no user is consumed
        // without reconcileWechatReturn being called.
        if (wechatReturned && !ui.checkingSession && DriverWechatEvents.consumeReturn() && ui.user != null) model.reconcileWechatReturn()
    }
    // The loop runs only on Hall while the activity is started.
    LaunchedEffect(ui.user?.id, ui.section, lifecycle) {
        // repeatOnLifecycle suspends until the effect is cancelled: a user change or leaving Hall
        // cancels the loop for good, and stopping the activity cancels only the inner block until
        // it is started again.
        if (ui.user != null && ui.section == DriverSection.Hall) lifecycle.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { model.runHallLocationLoop() }
    }
    // The notice is cleared once its snackbar has been dismissed.
    LaunchedEffect(ui.notice) {
        // showSnackbar suspends until the snackbar is dismissed or times out; if the notice
        // changes first, this run is cancelled before clearNotice and the new text is shown
        // instead.
        ui.notice?.let {
            snackbars.showSnackbar(it)
            model.clearNotice()
        }
    }
    // The early return means nothing below is composed until the session check has finished.
    if (ui.checkingSession) { Scaffold { padding -> SessionRestoringScreen(Modifier.padding(padding)) }; return }
    // consumeWindowInsets stops the scaffold padding from being counted again by imePadding, which
    // keeps the login fields above the keyboard.
    if (ui.user == null) { Scaffold { padding -> LoginScreen(ui, model::login, model::requestSms, model::verifySms, model::demoLogin, model::clearError, Modifier.padding(padding).consumeWindowInsets(padding).imePadding()) }; return }
    // Saved list state is kept per signed-in user.
    val listState = key(ui.user?.id) { rememberSaveableStateHolder() }
    val historyOpen = ui.history
    val detail = ui.detail
    // Hall always shows its tab title even with a detail open, while Orders switches: detail null
    // and history open gives the history title, and any detail gives the detail title.
    val title = when (ui.section) {
        DriverSection.Hall -> "接单"
        DriverSection.Orders -> if (detail == null) (if (historyOpen) "历史订单" else "接单") else "订单详情"
        DriverSection.Messages -> "消息"
        DriverSection.Wallet -> "钱包"
        DriverSection.Profile -> "我的"
        DriverSection.Qualification -> "司机资料"
        DriverSection.Account -> "账号与隐私"
        // An appeal target outranks a support order, so both being set shows the appeal title.
        DriverSection.Support -> when {
            ui.appealTarget != null -> "提交申诉"
            ui.supportOrder != null -> "订单申诉"
            else -> "违规与申诉"
        }
    }
    // The first matching case wins, so an open detail is closed before any section-level back
    // applies; a null result means no back arrow is shown.
    val back = when {
        detail != null -> ({ model.closeOrder() })
        ui.section == DriverSection.Qualification -> ({ model.closeQualification() })
        ui.section == DriverSection.Support -> ({ model.closeSupport() })
        ui.section == DriverSection.Account -> ({ model.selectSection(DriverSection.Profile) })
        historyOpen -> ({ model.selectSection(DriverSection.Profile) })
        else -> null
    }
    // With back null the handler is disabled, and the system back press falls through to the
    // activity's default handling.
    BackHandler(enabled = back != null) { back?.invoke() }
    Scaffold(topBar = {
        Column {
            TopAppBar(
                title = {
                    Text(
                        title,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                },
                navigationIcon = {
                    back?.let { action ->
                        IconButton(onClick = action) {
                            Text("‹", fontSize = 26.sp, fontWeight = FontWeight.Medium)
                        }
                    }
                },
                actions = {
                    Row(
                        Modifier.padding(end = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The status dot uses secondary when online and the theme outline colour
                        // otherwise.
                        Box(
                            Modifier
                                .size(8.dp)
                                .clip(CircleShape)
                                .background(
                                    if (ui.online) VelvivanColors.secondary else MaterialTheme.colorScheme.outline,
                                ),
                        )
                        // The switch shows ui.online, so it moves only when the model changes that
                        // state; it is disabled while busy, so a toggle cannot start during a
                        // running request.
                        Switch(
                            checked = ui.online,
                            onCheckedChange = model::setOnline,
                            enabled = !ui.busy,
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface),
            )
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        }
    }, bottomBar = {
        if (detail == null && ui.supportOrder == null && ui.appealTarget == null) Column {
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            // One colour set is built per composition and shared by all five items.
            val colors = NavigationBarItemDefaults.colors(selectedIconColor = MaterialTheme.colorScheme.primary, selectedTextColor = MaterialTheme.colorScheme.primary, indicatorColor = MaterialTheme.colorScheme.primaryContainer)
            NavigationBar(
                containerColor = MaterialTheme.colorScheme.surface,
                tonalElevation = 0.dp,
            ) {
                // Only five sections have tabs; while Qualification, Account or Support is shown,
                // no item is selected, and those sections are reached through Profile and detail
                // callbacks.
                listOf(
                    Triple(DriverSection.Hall, "◎", "接单"),
                    Triple(DriverSection.Orders, "☰", "订单"),
                    Triple(DriverSection.Messages, "✉", "消息"),
                    Triple(DriverSection.Wallet, "◇", "钱包"),
                    Triple(DriverSection.Profile, "○", "我的"),
                ).forEach { (section, icon, label) ->
                    NavigationBarItem(selected = ui.section == section, onClick = { model.selectSection(section) }, icon = { Text(icon, fontSize = 17.sp, fontWeight = FontWeight.Bold) }, label = { Text(label, fontSize = 11.sp) }, colors = colors)
                }
            }
        }
    }, snackbarHost = { SnackbarHost(snackbars) }, containerColor = MaterialTheme.colorScheme.background) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).consumeWindowInsets(padding).imePadding()) {
            // The progress bar sits above the content, which takes the remaining height through
            // its weight.
            if (ui.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            val content = Modifier.weight(1f)
            when (ui.section) {
                DriverSection.Hall,
                DriverSection.Orders -> detail?.let { activeOrder -> OrderDetailScreen(activeOrder, ui, { model.progress(activeOrder, it) }, { model.showSupport(activeOrder) }, { model.refresh() }, content) } ?: listState.SaveableStateProvider("${ui.section}-$historyOpen") {
                    SectionContent(model, content, ui)
                }
                // Messages gets its own fixed key in the same holder, so its list state survives
                // switching tabs.
                DriverSection.Messages -> listState.SaveableStateProvider("Messages") {
                    MessagesContent(model, content, ui)
                }
                // The screens from here on are not wrapped in a SaveableStateProvider, so none of
                // their saved state is kept in listState.
                DriverSection.Wallet -> WalletScreen(ui, model::withdraw, { model.refresh() }, model::loadMore, content)
                DriverSection.Profile -> ProfileScreen(ui, model::showHistory, model::openQualification, model::editQualification, { model.showSupport() }, model::showAccount, model::buyVip, model::confirmDemoVip, model::continueWechatPayment, model::checkVipPayment, model::refundVip, model::logout, { model.refresh() }, model::loadMore, content)
                DriverSection.Qualification -> QualificationScreen(ui, model::uploadQualification, model::submitQualification, { model.refresh() }, content)
                DriverSection.Account -> AccountScreen(ui, model::requestClosure, model::setHallSound, model::previewHallSound, model::setPushOptIn, model::refreshPush, { model.refresh() }, content)
                // Keying on the appeal target id discards the support screen's remembered state
                // whenever a different target, or none, is selected.
                DriverSection.Support -> key(ui.appealTarget?.id) {
                    DriverSupportScreen(ui, model::openAppeal, model::submitAppeal, model::attachCaseFile, { model.refresh() }, model::loadMore, content)
                }
            }
        }
    }
}
