/*
 * Holds all of the driver app's screen state in one StateFlow and turns each driver action into a
 * coroutine that calls the server and writes the answer back into that state. Top-level extensions
 * compute derived values and pure state changes: closing an order, page bookkeeping, merging pages
 * and parsing money. Inside the view model, session, dataRevision and the refreshing flags are
 * shared by every loader. Claims, progress steps, withdrawals, appeals and session changes bump
 * dataRevision, and each write checks the session and revision, so late answers from older
 * requests are dropped. startSession must run before any section loads, and endSession rebuilds
 * the state from scratch.
 */
package cn.velvivan.driver

import android.app.Application
import android.media.MediaPlayer
import android.net.Uri
import android.os.SystemClock
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.math.BigDecimal
import java.time.LocalDate
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONException

/**
 * Page size for every list request; withPage treats a page with exactly this many rows as a sign
 * that more rows exist.
 */
internal const val driverPageSize = 20
/**
 * Upper bound on how many hall rows a quiet poll asks for in one request.
 */
private const val hallRefreshLimit = 100
/**
 * Interval of runHallLocationLoop, in milliseconds (15 seconds).
 */
private const val hallPollMillis = 15_000L

/**
 * In Support this is the order support was opened for; elsewhere it is the open order detail; it
 * is null when there is none. sameListScope compares it, so opening or closing an order makes a
 * pending list answer stale.
 */
val DriverUiState.activeOrderId: String?
    get() = when (section) {
        DriverSection.Support -> supportOrder?.id ?: return null
        else -> detail?.id ?: return null
    }

/**
 * View name passed to api.orders; the same list field holds whichever view is current.
 */
val DriverUiState.ordersView: String
    get() = if (history) "history" else "active"

/**
 * True when the section shown after closing an order already has page bookkeeping for its list. In
 * that case closeOrder shows the cached rows and skips a refresh. Only Orders and Messages count.
 */
val DriverUiState.hasCachedOrderReturn: Boolean
    get() = when (section) {
        DriverSection.Orders -> DriverList.Orders in pages
        DriverSection.Messages -> DriverList.Messages in pages
        else -> false
    }

/**
 * Clears the open order and the support order. When the order came from messages, the result goes
 * back to Messages and leaves the history view. The error text is set only when unavailable is
 * true, and is cleared otherwise. The rest patches the cached Orders list so it stays consistent
 * without a reload.
 */
fun DriverUiState.withOrderDetailsClosed(unavailable: Boolean = false): DriverUiState {
    val returned = copy(
        detail = null,
        supportOrder = null,
        detailVerified = false,
        section = if (returnToMessages) DriverSection.Messages else section,
        returnToMessages = false,
        history = history && !returnToMessages,
        error = if (unavailable) "当前无法查看该订单。" else null
    )
    // With no open order there is no row to patch.
    val order = detail ?: return returned
    // Only the loaded Orders list can hold the row, and only when it is still there.
    if (returned.section != DriverSection.Orders || orders.none { it.id == order.id }) return returned
    // Whether the viewed order still fits the active or history list it was opened from
    val belongsInCurrentView = if (history) {
        // A null isCurrentDriver counts as current here. For example, a completed order with
        // isCurrentDriver null still fits history, because its status matches.
        order.isCurrentDriver == false || order.status in setOf("completed", "cancelled")
    } else {
        // Null isCurrentDriver counts as current, so an order with null ownership in a matching
        // status stays in the active view.
        order.isCurrentDriver != false && order.status in setOf("assigned", "in_service", "awaiting_merchant")
    }
    // This is read as unavailable || (detailVerified && !belongsInCurrentView). The offset is
    // lowered by one so the next loadMore does not skip the row that moves up on the server. For
    // example, offset 20 becomes 19. It stays at 0 or above.
    if (unavailable || detailVerified && !belongsInCurrentView) {
        val page = pages[DriverList.Orders]
        return returned.copy(
            orders = orders.filterNot { it.id == order.id },
            pages = if (page == null) pages else pages + (DriverList.Orders to page.copy(
                offset = (page.offset - 1).coerceAtLeast(0)
            ))
        )
    }
    // A verified detail replaces its stale row in place. An unverified detail may be an old copy,
    // so the list is left unchanged.
    return if (detailVerified) returned.copy(
        orders = orders.map { if (it.id == order.id) order else it }
    ) else returned
}

/**
 * Two states show the same list when the section and active order match, plus the view for Orders
 * and the filters for Hall. Loaders compare the state they started from with the current one and
 * drop answers that no longer match.
 */
fun DriverUiState.sameListScope(other: DriverUiState) =
    section == other.section &&
        activeOrderId == other.activeOrderId &&
        (section != DriverSection.Orders || history == other.history) &&
        (section != DriverSection.Hall || hallFilters == other.hallFilters)

/**
 * Records offset + count as the next offset, and hasMore only when the page came back full. For
 * example, offset 20 with 20 rows gives offset 40 and hasMore true; 7 rows give offset 27 and
 * hasMore false. Any earlier entry for the list is replaced.
 */
internal fun DriverUiState.withPage(
    list: DriverList,
    count: Int,
    offset: Int = 0,
    limit: Int = driverPageSize
) = copy(
    pages = pages + (list to DriverPage(offset + count, count == limit))
)

/**
 * associateBy keeps insertion order and lets a later row with the same key overwrite the earlier
 * value in place. For example, existing [a1, b1] and incoming [b2, c] give [a1, b2, c].
 */
internal fun <T> mergeRows(existing: List<T>, incoming: List<T>, key: (T) -> String) =
    (existing + incoming).associateBy(key).values.toList()

/**
 * Accepts only plain digits with an optional one or two decimals; signs, a leading dot, spaces
 * inside the value and grouping are refused. "12.5" gives 1250 and "3" gives 300, while "1.234"
 * gives null. A value too large for a Long makes longValueExact throw, and runCatching turns that
 * into null.
 */
fun parseCents(value: String): Long? {
    val amount = value.trim()
    if (!amount.matches(Regex("[0-9]+(\\.[0-9]{1,2})?"))) return null
    return runCatching { BigDecimal(amount).movePointRight(2).longValueExact() }.getOrNull()
}

/**
 * The app's one view model: the session, every section's data in [ui], and the driver's actions,
 * each done through [api] and [storage]. Base URL: the system property velvivan.api.baseUrl, else
 * BuildConfig.API_BASE_URL.
 */
class DriverViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The only writable copy of the state; every change goes through update, so each copy is built
     * from the latest value.
     */
    internal val mutableUi = MutableStateFlow(DriverUiState())
    val ui: StateFlow<DriverUiState> = mutableUi.asStateFlow()
    internal val api = DriverApi(System.getProperty("velvivan.api.baseUrl") ?: BuildConfig.API_BASE_URL)
    private val storage = DriverStorage(application)
    private val push = DriverPushSdk(application)
    private val wechat = DriverWechatPay(application)
    /**
     * Null while signed out. Coroutines capture it at their start and compare it afterwards, so
     * work from a session that has ended or been replaced writes nothing.
     */
    internal var session: DriverSession? = null
    /**
     * Captured when a refresh starts; a mismatch when its answer arrives means a newer write or
     * session happened, and the answer is discarded.
     */
    internal var dataRevision = 0
    /**
     * Set when a refresh starts; while it is set, refresh only records refreshRequested and
     * loadMore stores one pending append in queuedAppend. Within this class these three are only
     * set, never cleared.
     */
    internal var refreshing = false
    internal var refreshRequested = false
    internal var queuedAppend: Pair<DriverList, DriverUiState>? = null
    /**
     * Previous hall answer, used as the baseline for new offers. It is reset on every session
     * change, so the first hall load of a session never chimes.
     */
    private var hallSnapshot: HallSnapshot? = null

    /**
     * Three independent coroutines: legal links, push registrations, and restoring the stored
     * session.
     */
    init {
        viewModelScope.launch { loadLegal() }
        viewModelScope.launch { collectRegistrations() }
        viewModelScope.launch {
            // Demo accounts are read only when the build enables them; otherwise both flags end up
            // false.
            val demo = if (BuildConfig.DEVICE_DEMO_LOGIN_ENABLED) storage.deviceDemoAccounts() else DeviceDemoAccounts()
            mutableUi.update { it.copy(deviceDemoDriver = demo.driver != null, deviceDemoVip = demo.vipDriver != null) }
            // A stored token is tried with api.me. On success the session starts without saving
            // the token again; otherwise checkingSession is cleared and the sign-in screen shows.
            val token = storage.token()
            val user = token?.let {
                try {
                    api.me(it)
                } catch (caught: Exception) {
                    // CancellationException is an Exception, so it is rethrown here to keep
                    // coroutine cancellation working.
                    if (caught is CancellationException) throw caught
                    // A refused token is dropped; any other failure only shows sign-in.
                    if (caught is ApiFailure && caught.status == 401) storage.saveToken(null)
                    null
                }
            }
            if (token != null && user != null) startSession(DriverSession(token, user), save = false)
            else mutableUi.update { it.copy(checkingSession = false) }
        }
    }

    /**
     * Only the account is trimmed; the password is sent exactly as typed.
     */
    fun login(account: String, password: String) = signIn { api.login(account.trim(), password) }

    fun requestSms(phone: String) = request {
        val challenge = api.requestSms(phone)
        // The challenge is kept with its phone and a monotonic timestamp, which device clock
        // changes do not shift.
        mutableUi.update { it.copy(smsSignIn = DriverSmsSignIn(challenge, phone, SystemClock.elapsedRealtime())) }
    }

    fun verifySms(phone: String, code: String, displayName: String, agreed: Boolean) {
        // Does nothing unless a code was requested, and only for the same phone it was sent to.
        val sms = mutableUi.value.smsSignIn?.takeIf { it.phone == phone } ?: return
        signIn {
            try {
                // A display name is sent only after the server has asked for registration; before
                // that it is null.
                api.verifySms(sms, code, displayName.trim().takeIf { sms.registrationRequired }, agreed)
            } catch (caught: ApiFailure) {
                // An unknown phone must give a name and accept the terms first.
                if (caught.code == "registration_required") {
                    mutableUi.update { it.copy(smsSignIn = sms.copy(registrationRequired = true)) }
                }
                // Rethrown so request shows the error. The flag stays set, and the next attempt
                // for this phone sends the name.
                throw caught
            }
        }
    }

    fun demoLogin(vip: Boolean) = signIn {
        val accounts = storage.deviceDemoAccounts()
        // A missing demo account throws DeviceDemoLoginMissing, which failureMessage turns into
        // its own message.
        val account = (if (vip) accounts.vipDriver else accounts.driver) ?: throw DeviceDemoLoginMissing()
        api.login(account.account, account.password)
    }

    fun clearError() = mutableUi.update { it.copy(error = null) }

    fun clearNotice() = mutableUi.update { it.copy(notice = null) }

    fun logout() = act { current ->
        releasePush(current)
        // The driver is signed out here even when the server cannot be told.
        try {
            // Runs after releasePush, so the push binding is removed while the token still works.
            api.logout(current.token)
        } catch (_: IOException) {
        } catch (_: ApiFailure) {
        }
        endSession()
    }

    fun activateForeground() {
        if (session == null) return
        // Errors are not shown for this refresh; push state is checked again alongside it.
        refresh(showErrors = false)
        viewModelScope.launch { synchronizePushState() }
    }

    /**
     * One refresh runs at a time, and calls made meanwhile collapse into refreshRequested. The
     * state, revision and today's service date are captured now, and the job works against them.
     */
    fun refresh(showErrors: Boolean = true, quiet: Boolean = false) {
        val current = session ?: return
        if (refreshing) {
            refreshRequested = true
            return
        }
        refreshing = true
        val target = mutableUi.value
        val today = LocalDate.now(serviceTimeZone)
        // True when the hall was last loaded for a different service day, for example loaded
        // before midnight and refreshed after it.
        val hallDateChanged = target.hallResultDate != null && target.hallResultDate != today
        viewModelScope.launch {
            refreshJob(showErrors, target, target.checksDetail, current, dataRevision, today, quiet, hallDateChanged)
        }
    }

    /**
     * Loads the legal links if they are missing, fetches the open order again when checksDetail
     * holds, then loads the current section. Each write happens only while
     * isRefreshSectionStillCurrent holds.
     */
    internal suspend fun refreshSection(current: DriverSession, revision: Int, target: DriverUiState, pickupDate: LocalDate, quiet: Boolean) {
        val token = current.token
        if (target.legal == null) refreshLegalStep()
        // The detail is fetched before the section, and withDetail later applies it in the same
        // update as the list.
        val detail = target.detail?.takeIf { target.checksDetail }?.let { api.order(token, it.id) }
        when (target.section) {
            DriverSection.Hall -> {
                refreshQualificationsStep(current, revision)
                val filters = target.hallFilters
                // A quiet poll refreshes every loaded row, up to the limit; others start on page one.
                val limit = if (quiet) target.page(DriverList.Hall).offset.coerceIn(driverPageSize, hallRefreshLimit) else driverPageSize
                // dateOffset counts days from the captured service date; a null offset sends no
                // date.
                val snapshot = api.hall(token, filters.dateOffset?.let { pickupDate.plusDays(it.toLong()) }, filters.route, filters.vehicleId, limit)
                // Returning here also skips announceNewOffers, so a stale answer never becomes the
                // chime baseline.
                if (!isRefreshSectionStillCurrent(current, revision, target)) return
                mutableUi.update {
                    it.withPage(DriverList.Hall, snapshot.orders.size, limit = limit)
                        .copy(hall = snapshot.orders, hallLoaded = true, hallResultDate = pickupDate).withDetail(detail)
                }
                announceNewOffers(current, snapshot)
            }
            DriverSection.Orders -> {
                val orders = api.orders(token, target.ordersView, driverPageSize)
                if (isRefreshSectionStillCurrent(current, revision, target)) mutableUi.update {
                    it.withPage(DriverList.Orders, orders.size).copy(orders = orders).withDetail(detail)
                }
            }
            DriverSection.Messages -> {
                val messages = api.messages(token, driverPageSize)
                if (isRefreshSectionStillCurrent(current, revision, target)) mutableUi.update {
                    it.withPage(DriverList.Messages, messages.size).copy(messages = messages)
                }
            }
            DriverSection.Wallet -> {
                val wallet = api.wallet(token, driverPageSize, driverPageSize)
                // A withdrawal whose answer never came is offered again, with its own request key.
                val pending = storage.pendingWithdrawal(current.user.id)
                if (isRefreshSectionStillCurrent(current, revision, target)) mutableUi.update {
                    // Both wallet lists restart at page one, and the balance is marked fresh
                    // again.
                    it.withPage(DriverList.Ledger, wallet.ledger.size).withPage(DriverList.Withdrawals, wallet.withdrawals.size)
                        .copy(wallet = wallet, walletBalanceStale = false, withdrawalToRetry = pending?.amountCents)
                }
            }
            DriverSection.Profile -> {
                refreshQualificationsStep(current, revision)
                val vip = api.vip(token, driverPageSize)
                if (isRefreshSectionStillCurrent(current, revision, target)) mutableUi.update {
                    it.withPage(DriverList.Vip, vip.payments.size).copy(vip = vip)
                }
            }
            DriverSection.Qualification -> refreshQualificationsStep(current, revision)
            DriverSection.Support -> refreshSupportStep(target.supportOrder?.id, token, current, revision, target)
            DriverSection.Account -> {
                // Push state is synchronized even when the closure answer was discarded as stale.
                val closure = api.accountClosure(token)
                if (isRefreshSectionStillCurrent(current, revision, target)) mutableUi.update {
                    it.copy(closure = closure, closureLoaded = true)
                }
                synchronizePushState()
            }
        }
    }

    /** An open order is checked again with each refresh of the sections that show it. */
    private val DriverUiState.checksDetail
        get() = detail != null && (section == DriverSection.Hall || section == DriverSection.Orders)

    /**
     * Without a fetched order the current detail and its verified flag stay as they are.
     */
    private fun DriverUiState.withDetail(order: Order?) =
        if (order == null) this else copy(detail = order, detailVerified = true)

    /**
     * All three must hold: the same session, no newer write, and the same list scope as the
     * current state.
     */
    internal fun isRefreshSectionStillCurrent(current: DriverSession, revision: Int, target: DriverUiState) =
        session == current && revision == dataRevision && target.sameListScope(mutableUi.value)

    /**
     * Failures are silent and legal stays null; refreshSection asks again while legal is null.
     */
    internal suspend fun loadLegal() {
        val legal = try {
            api.legalLinks()
        } catch (caught: Exception) {
            if (caught is CancellationException) throw caught
            return
        }
        mutableUi.update { it.copy(legal = legal) }
    }

    /**
     * Only the session and revision are checked, not the list scope, so a switch of section does
     * not drop this answer.
     */
    internal suspend fun refreshQualification(current: DriverSession, revision: Int) {
        val qualification = api.qualification(current.token)
        if (session == current && revision == dataRevision) mutableUi.update { it.copy(qualification = qualification) }
    }

    /**
     * While a refresh runs, the request is stored with the current state, replacing any earlier
     * stored one. Otherwise only one append runs at a time across all lists, and nothing happens
     * once a list has no more pages.
     */
    fun loadMore(list: DriverList) {
        val current = session ?: return
        val state = mutableUi.value
        if (refreshing) {
            queuedAppend = list to state
            return
        }
        val page = state.page(list)
        if (state.appending != null || !page.hasMore) return
        mutableUi.update { it.copy(appending = list) }
        val token = current.token
        // The offset is read before launching, so the page asked for matches the bookkeeping seen
        // now.
        val offset = page.offset
        viewModelScope.launch {
            try {
                // Each branch fetches first and returns a function that is applied later to the
                // state current at that time. This lets rows merge into whatever the list holds
                // then.
                val appended: DriverUiState.() -> DriverUiState = when (list) {
                    DriverList.Hall -> {
                        val filters = state.hallFilters
                        // The date is based on hallResultDate, the day the first page used, so
                        // later pages match it even after midnight; today is used only when the
                        // hall was never loaded.
                        val date = filters.dateOffset?.let { (state.hallResultDate ?: LocalDate.now(serviceTimeZone)).plusDays(it.toLong()) }
                        val rows = api.hall(token, date, filters.route, filters.vehicleId, driverPageSize, offset).orders
                        ({ withPage(list, rows.size, offset).copy(hall = mergeRows(hall, rows, Order::id)) })
                    }
                    DriverList.Orders -> {
                        val rows = api.orders(token, state.ordersView, driverPageSize, offset)
                        ({ withPage(list, rows.size, offset).copy(orders = mergeRows(orders, rows, Order::id)) })
                    }
                    DriverList.AppealOrders -> {
                        // Appeal orders are requested without a view name.
                        val rows = api.orders(token, limit = driverPageSize, offset = offset)
                        ({ withPage(list, rows.size, offset).copy(appealOrders = mergeRows(appealOrders, rows, Order::id)) })
                    }
                    DriverList.Messages -> {
                        val rows = api.messages(token, driverPageSize, offset)
                        ({ withPage(list, rows.size, offset).copy(messages = mergeRows(messages, rows, DriverMessage::id)) })
                    }
                    DriverList.Ledger -> {
                        // Only ledger rows are asked for: the withdrawal limit is 0. Existing
                        // withdrawals are kept, and if no wallet is loaded it stays null while the
                        // page is still recorded.
                        val next = api.wallet(token, driverPageSize, 0, ledgerOffset = offset)
                        ({
                            withPage(list, next.ledger.size, offset).copy(wallet = wallet?.let {
                                next.copy(ledger = mergeRows(it.ledger, next.ledger, WalletEntry::id), withdrawals = it.withdrawals)
                            })
                        })
                    }
                    DriverList.Withdrawals -> {
                        val next = api.wallet(token, 0, driverPageSize, withdrawalOffset = offset)
                        ({
                            withPage(list, next.withdrawals.size, offset).copy(wallet = wallet?.let {
                                // Withdrawals are merged by requestKey rather than by id.
                                next.copy(ledger = it.ledger, withdrawals = mergeRows(it.withdrawals, next.withdrawals, Withdrawal::requestKey))
                            })
                        })
                    }
                    DriverList.Vip -> {
                        val next = api.vip(token, driverPageSize, offset)
                        ({ withPage(list, next.payments.size, offset).copy(vip = next.copy(payments = mergeRows(vip?.payments.orEmpty(), next.payments, VipPayment::id))) })
                    }
                    DriverList.Restrictions -> {
                        val rows = api.restrictions(token, driverPageSize, offset)
                        ({ withPage(list, rows.size, offset).copy(restrictions = mergeRows(restrictions, rows, DriverRestriction::id)) })
                    }
                    DriverList.Cases -> {
                        // Cases are limited to the support order when one is set.
                        val rows = api.cases(token, state.supportOrder?.id, driverPageSize, offset)
                        ({ withPage(list, rows.size, offset).copy(cases = mergeRows(cases, rows, DriverCase::id)) })
                    }
                }
                // A page for a list the driver has left, or for another driver, is dropped.
                if (session == current && state.sameListScope(mutableUi.value)) mutableUi.update { it.appended() }
            } catch (caught: Exception) {
                if (caught is CancellationException) throw caught
                // A 401 ends the session. Other failures store an error on the page as it was
                // captured, so the offset is unchanged and the same page can be asked for again.
                if (caught is ApiFailure && caught.status == 401) handleFailure(caught)
                else mutableUi.update { it.copy(pages = it.pages + (list to page.copy(error = failureMessage(caught)))) }
            } finally {
                // Cleared even when the answer was dropped or failed, so later appends are not
                // blocked.
                mutableUi.update { it.copy(appending = null) }
            }
        }
    }

    internal suspend fun handleFailure(caught: Exception) {
        // A 401 signs the driver out with a message; every other failure only shows an error.
        if (caught is ApiFailure && caught.status == 401) endSession("登录已失效，请重新登录。")
        else mutableUi.update { it.copy(error = failureMessage(caught)) }
    }

    /**
     * A chosen section always uses the active orders view.
     */
    fun selectSection(section: DriverSection) = showSection(section, history = false)

    /**
     * Clears the open order, support, appeal, receipt and error, then loads the new section.
     */
    private fun showSection(section: DriverSection, history: Boolean) {
        mutableUi.update {
            it.inOrdersView(history).copy(section = section, detail = null, detailVerified = false, returnToMessages = false,
                supportOrder = null, appealTarget = null, withdrawalReceipt = null, error = null)
        }
        refresh()
    }

    /** The active and history views share one list, so a change of view drops its rows. */
    private fun DriverUiState.inOrdersView(history: Boolean) =
        if (history == this.history) this else copy(history = history, orders = emptyList(), pages = pages - DriverList.Orders)

    /**
     * Kept only in local state; announceNewOffers needs it to be true to chime.
     */
    fun setOnline(online: Boolean) = mutableUi.update { it.copy(online = online) }

    fun setHallFilters(filters: HallFilters) {
        // The old rows and their page are dropped so results for the old filters are never shown
        // or appended to.
        mutableUi.update { it.copy(hallFilters = filters, hall = emptyList(), hallLoaded = false, pages = it.pages - DriverList.Hall) }
        refresh()
    }

    fun showHistory() = showSection(DriverSection.Orders, history = true)

    fun openOrder(order: Order) {
        // The order starts unverified; the following refresh confirms it only in Hall or Orders,
        // where checksDetail holds.
        mutableUi.update { it.copy(detail = order, detailVerified = false) }
        refresh()
    }

    fun openMessage(message: DriverMessage) = showOrder(message.orderId, fromMessages = true)

    fun openNotification(click: OrderNotification) = showOrder(click.orderId, fromMessages = false)

    /**
     * The order is fetched before it is shown, so it is verified at once. The view switches to
     * active Orders, and fromMessages decides where closing returns to.
     */
    private fun showOrder(orderId: String, fromMessages: Boolean) = act { current ->
        val order = api.order(current.token, orderId)
        if (session == current) mutableUi.update {
            it.inOrdersView(history = false).copy(section = DriverSection.Orders, detail = order, detailVerified = true,
                returnToMessages = fromMessages, supportOrder = null, appealTarget = null)
        }
    }

    fun closeOrder() {
        mutableUi.update { it.withOrderDetailsClosed() }
        // For example, returning to Orders with a cached page shows the patched cached rows; a
        // section without a cached list loads again.
        if (!mutableUi.value.hasCachedOrderReturn) refresh()
    }

    /**
     * One request key per order, so a retried claim reuses it. Bumping the revision makes an
     * in-flight refresh discard its answer, which might still hold the claimed row.
     */
    fun claim(order: Order) = act { current ->
        withRequestKey(current, "claim:${order.id}") { api.claim(current.token, order.id, it) }
        dataRevision++
        mutableUi.update { state ->
            state.copy(hall = state.hall.filterNot { it.id == order.id }, notice = "抢单成功，可在「待服务」查看。")
        }
        refresh(showErrors = false)
    }

    fun progress(order: Order, action: String) = act { current ->
        val updated = withRequestKey(current, "progress:${order.id}:$action") { api.progress(current.token, order, action, it) }
        dataRevision++
        mutableUi.update { it.copy(detail = updated, detailVerified = true) }
    }

    fun withdraw(cents: Long) = act { current ->
        val receipt = try {
            // The key covers the amount, so retrying the same amount reuses the key and a
            // different amount gets a new one.
            withRequestKey(current, "withdraw:$cents") { api.withdraw(current.token, it, cents) }
        } catch (caught: Exception) {
            // Without a definite answer the request key stays, and the same amount is offered again.
            if (caught !is ApiFailure || caught.status !in 400..499) {
                mutableUi.update { it.copy(withdrawalToRetry = cents, walletBalanceStale = true) }
            }
            throw caught
        }
        // The receipt replaces the retry offer, and the wallet reloads with the new balance.
        dataRevision++
        mutableUi.update { it.copy(withdrawalReceipt = receipt, withdrawalToRetry = null) }
        refresh()
    }

    fun buyVip(plan: VipPlan) = act { current ->
        val purchase = withRequestKey(current, "vip:${plan.id}") { api.buyVip(current.token, plan, it) }
        // The payment id is stored before WeChat opens, so reconcileWechatReturn can check it
        // after the driver comes back.
        storage.savePendingWechatPayment(current.user.id, purchase.payment.id)
        launchWechat(purchase.launch)
        refresh()
    }

    fun confirmDemoVip(payment: VipPayment) = act { current ->
        api.confirmDemoVip(current.token, payment)
        refresh()
    }

    fun continueWechatPayment(payment: VipPayment) = act { current ->
        storage.savePendingWechatPayment(current.user.id, payment.id)
        // The same pending payment is stored again, then the launch data the server returns for it
        // is used.
        launchWechat(api.resumeVipWechat(current.token, payment.id).launch)
    }

    fun checkVipPayment(payment: VipPayment) = act { current -> checkPayment(current, payment.id) }

    /**
     * Does nothing when no payment was stored for this driver.
     */
    fun reconcileWechatReturn() = act { current ->
        storage.pendingWechatPayment(current.user.id)?.let { checkPayment(current, it) }
    }

    /**
     * The notice depends on the status: paid, pending, or any other status, which counts as not
     * completed. A refresh follows.
     */
    private suspend fun checkPayment(current: DriverSession, paymentId: String) {
        val payment = api.refreshVipPayment(current.token, paymentId)
        val notice = when (payment.status) {
            "paid" -> "支付成功，VIP 已生效。"
            "pending" -> "暂未查到付款结果，请稍后再查询。"
            else -> "该笔支付未完成。"
        }
        mutableUi.update { it.copy(notice = notice) }
        refresh()
    }

    private suspend fun launchWechat(launch: WechatVipLaunch?) {
        // A missing launch counts as Unavailable. A successful launch shows no notice.
        val notice = when (launch?.let { wechat.launch(it) } ?: WechatLaunchResult.Unavailable) {
            WechatLaunchResult.Launched -> return
            WechatLaunchResult.Unavailable -> "微信支付暂不可用，订单已保留在付款记录中。"
            WechatLaunchResult.ClientMissing -> "未检测到微信，请安装后继续支付。"
            WechatLaunchResult.Failed -> "无法打开微信支付，请稍后重试。"
        }
        mutableUi.update { it.copy(notice = notice) }
    }

    fun refundVip(payment: VipPayment, reason: String) = act { current ->
        val text = reason.trim()
        // require throws IllegalArgumentException, and failureMessage shows its text as the error.
        // The reason is trimmed first, so a reason of only spaces is refused.
        require(text.isNotEmpty() && text.length <= VIP_REFUND_REASON_LIMIT) { "请填写 $VIP_REFUND_REASON_LIMIT 字以内的退款原因。" }
        api.refundVip(current.token, payment.id, text)
        mutableUi.update { it.copy(notice = "退款申请已提交，请等待审核。") }
        refresh()
    }

    fun openQualification() = showQualification(edit = false)

    fun editQualification() = showQualification(edit = true)

    /**
     * The current section is remembered so that closeQualification returns to it.
     */
    private fun showQualification(edit: Boolean) {
        mutableUi.update {
            it.copy(qualificationReturn = it.section, section = DriverSection.Qualification, qualificationEditRequested = edit, error = null)
        }
        refresh()
    }

    fun closeQualification() {
        // Returns to the section recorded by showQualification and loads it.
        mutableUi.update { it.copy(section = it.qualificationReturn, qualificationEditRequested = false, error = null) }
        refresh()
    }

    fun uploadQualification(kind: String, uri: Uri) = act { current ->
        val qualification = api.uploadQualification(current.token, kind, uri, getApplication<Application>().contentResolver)
        mutableUi.update { it.copy(qualification = qualification, notice = "资料已上传。") }
    }

    fun submitQualification(vehicleId: String, plate: String, expiresOn: String) = act { current ->
        val version = checkNotNull(mutableUi.value.qualification).version
        val qualification = api.submitQualification(current.token, version, vehicleId, plate.trim(), expiresOn.trim())
        mutableUi.update { it.copy(qualification = qualification, qualificationEditRequested = false, notice = "资料已提交审核。") }
    }

    fun showAccount() = selectSection(DriverSection.Account)

    fun requestClosure(reason: String) = act { current ->
        val text = reason.trim()
        // Same rule as refunds: a trimmed, non-empty reason within the limit, otherwise the
        // require message is shown.
        require(text.isNotEmpty() && text.length <= ACCOUNT_CLOSURE_REASON_LIMIT) { "请填写 $ACCOUNT_CLOSURE_REASON_LIMIT 字以内的注销原因。" }
        val closure = api.requestClosure(current.token, text)
        mutableUi.update { it.copy(closure = closure, closureLoaded = true, notice = "注销申请已提交。") }
    }

    fun setHallSound(enabled: Boolean) {
        // Saved per driver, and ignored when no user is signed in.
        val user = mutableUi.value.user ?: return
        storage.saveHallSound(user.id, enabled)
        mutableUi.update { it.copy(hallSoundEnabled = enabled) }
    }

    fun previewHallSound() = playHallChime()

    private fun playHallChime() {
        // create may return null, in which case nothing plays. Each player releases itself when it
        // finishes.
        MediaPlayer.create(getApplication(), R.raw.hall_offer_chime)?.run {
            setOnCompletionListener { it.release() }
            start()
        }
    }

    /** Plays the hall chime once for offers new since the last look, with sound on and the driver online. */
    private suspend fun announceNewOffers(current: DriverSession, snapshot: HallSnapshot) {
        // The baseline moves on even when no chime plays, so the same offers never chime twice.
        val offers = snapshot.newOffersAfter(hallSnapshot)
        hallSnapshot = snapshot
        val state = mutableUi.value
        // A snapshot without an observation time never chimes.
        val observedAt = snapshot.observedAt ?: return
        // The storage call runs last and only when the earlier checks pass; it too must return
        // true for the chime to play.
        if (offers.isNotEmpty() && state.hallSoundEnabled && state.online &&
            storage.rememberNewHallOrders(current.user.id, offers, observedAt)
        ) playHallChime()
    }

    /**
     * Loops until the calling coroutine is cancelled. The first poll comes after one interval, and
     * refresh does nothing while signed out.
     */
    suspend fun runHallLocationLoop() {
        while (true) {
            delay(hallPollMillis)
            refresh(showErrors = false, quiet = true)
        }
    }

    /**
     * The choice is stored per driver. Opting out releases the binding before the state is checked
     * again.
     */
    fun setPushOptIn(enabled: Boolean) = act { current ->
        storage.savePushOptIn(current.user.id, enabled)
        mutableUi.update { it.copy(pushOptedIn = enabled) }
        if (!enabled) releasePush(current)
        synchronizePushState()
    }

    fun refreshPush() = act { synchronizePushState() }

    /**
     * Checks run in order: build configuration, server availability, the driver's opt-in, then
     * notification permission. Only when all pass does push start.
     */
    private suspend fun synchronizePushState() {
        val current = session ?: return
        // setPushState returns Unit, so this both sets the state and leaves the function.
        if (!BuildConfig.JPUSH_CONFIGURED) return setPushState(DriverPushState.Unconfigured)
        setPushState(DriverPushState.Checking)
        val available = try {
            api.androidPushAvailable(current.token)
        } catch (caught: Exception) {
            if (caught is CancellationException) throw caught
            return setPushState(DriverPushState.Failed)
        }
        when {
            !available -> setPushState(DriverPushState.Unavailable)
            !storage.wantsPush(current.user.id) -> setPushState(DriverPushState.Off)
            !NotificationManagerCompat.from(getApplication()).areNotificationsEnabled() -> setPushState(DriverPushState.PermissionNeeded)
            else -> {
                setPushState(DriverPushState.Connecting)
                // A registration that arrives later reaches synchronizePush through collectRegistrations.
                (push.start() ?: DriverPushEvents.registrations.value)?.let { synchronizePush(it) }
            }
        }
    }

    /**
     * Configuration and opt-in are checked again because a registration may arrive after the
     * driver opted out.
     */
    internal suspend fun synchronizePush(registrationId: String) {
        val current = session ?: return
        if (!BuildConfig.JPUSH_CONFIGURED || !storage.wantsPush(current.user.id)) return
        try {
            api.bindAndroidPush(current.token, registrationId)
            storage.savePushRegistration(current.user.id, registrationId)
            setPushState(DriverPushState.On)
        } catch (caught: Exception) {
            if (caught is CancellationException) throw caught
            setPushState(DriverPushState.Failed)
        }
    }

    /**
     * Server unbinding errors are ignored, and the stored registration is then kept. The local
     * push service is stopped in every case.
     */
    private suspend fun releasePush(current: DriverSession) {
        if (!BuildConfig.JPUSH_CONFIGURED) return
        storage.pushRegistration(current.user.id)?.let {
            try {
                api.removeAndroidPush(current.token, it)
                storage.savePushRegistration(current.user.id, null)
            } catch (_: IOException) {
            } catch (_: ApiFailure) {
            }
        }
        push.stop(NotificationManagerCompat.from(getApplication()).areNotificationsEnabled())
    }

    private fun setPushState(state: DriverPushState) = mutableUi.update { it.copy(pushState = state) }

    fun showSupport(order: Order? = null) {
        // Support takes the place of an open order, which closes as the back step would close it.
        mutableUi.update { state ->
            val closed = if (state.detail == null) state else state.withOrderDetailsClosed()
            // supportReturn is read after closing the order, so support opened from an order that
            // came from messages returns to Messages.
            closed.copy(supportReturn = closed.section, section = DriverSection.Support, supportOrder = order, appealTarget = null, error = null)
        }
        refresh()
    }

    fun closeSupport() {
        // The appeal form goes back to the lists; the lists go back where support was opened.
        if (mutableUi.value.appealTarget != null) mutableUi.update { it.copy(appealTarget = null, error = null) }
        else {
            mutableUi.update { it.copy(section = it.supportReturn, supportOrder = null, error = null) }
            refresh()
        }
    }

    /**
     * Only the form changes; closeSupport removes it first, before leaving support.
     */
    fun openAppeal(target: AppealTarget) = mutableUi.update { it.copy(appealTarget = target, error = null) }

    fun submitAppeal(category: String, description: String) = act { current ->
        val target = mutableUi.value.appealTarget ?: return@act
        withRequestKey(current, "appeal:${target.type}:${target.id}") {
            api.submitAppeal(current.token, it, target, category.trim(), description.trim())
        }
        dataRevision++
        mutableUi.update { it.copy(appealTarget = null, notice = "申诉已提交，可在下方查看处理进度。") }
        refresh()
    }

    fun attachCaseFile(caseId: String, uri: Uri) = act { current ->
        val updated = api.attachCaseFile(current.token, caseId, uri, getApplication<Application>().contentResolver)
        // Only the matching case row is replaced; the other rows keep their order.
        mutableUi.update { state -> state.copy(cases = state.cases.map { if (it.id == caseId) updated else it }, notice = "附件已上传。") }
    }

    /** Runs a driver action with busy shown; failures go through handleFailure. */
    private fun act(action: suspend (DriverSession) -> Unit) {
        // Ignored while signed out or while another action or request is busy, so only one runs at
        // a time.
        val current = session ?: return
        if (mutableUi.value.busy) return
        mutableUi.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            try {
                action(current)
            } catch (caught: Exception) {
                if (caught is CancellationException) throw caught
                // A failure from a session that has since ended is not shown.
                if (session == current) handleFailure(caught)
            } finally {
                mutableUi.update { it.copy(busy = false) }
            }
        }
    }

    /** Runs a signed-out request with busy shown; its failure becomes the error. */
    private fun request(call: suspend () -> Unit) {
        // Shares the busy flag with act.
        if (mutableUi.value.busy) return
        mutableUi.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            try {
                call()
            } catch (caught: Exception) {
                if (caught is CancellationException) throw caught
                mutableUi.update { it.copy(error = failureMessage(caught)) }
            } finally {
                mutableUi.update { it.copy(busy = false) }
            }
        }
    }

    /**
     * startSession runs inside request, so busy stays set until the new session has loaded and
     * push is synchronized.
     */
    private fun signIn(call: suspend () -> DriverSession) = request { startSession(call()) }

    /**
     * The key stays until a definite answer: a reply, or a refusal. A request with no answer keeps
     * it, so its retry cannot act twice.
     */
    private suspend fun <T> withRequestKey(current: DriverSession, operation: String, call: suspend (String) -> T): T {
        val result = try {
            // The key is read from storage by driver and operation. Only a 4xx ApiFailure clears
            // it on failure; 5xx answers and all other exceptions keep it.
            call(storage.requestKey(current.user.id, operation))
        } catch (caught: ApiFailure) {
            if (caught.status in 400..499) storage.clearRequest(current.user.id, operation)
            throw caught
        }
        storage.clearRequest(current.user.id, operation)
        return result
    }

    /**
     * The token is saved only for a fresh sign-in. The state is rebuilt from defaults but keeps
     * legal links, demo flags and busy, because the calling request clears busy later.
     */
    private suspend fun startSession(next: DriverSession, save: Boolean = true) {
        if (save) storage.saveToken(next.token)
        session = next
        // Bumping the revision makes work from the previous session discard its answers.
        dataRevision++
        hallSnapshot = null
        val id = next.user.id
        mutableUi.update {
            DriverUiState(checkingSession = false, user = next.user, legal = it.legal, deviceDemoDriver = it.deviceDemoDriver,
                deviceDemoVip = it.deviceDemoVip, hallSoundEnabled = storage.wantsHallSound(id), pushOptedIn = storage.wantsPush(id), busy = it.busy)
        }
        refresh()
        synchronizePushState()
    }

    /**
     * The stored token is removed. Legal links, demo flags and busy survive, and the optional
     * message becomes the error.
     */
    private suspend fun endSession(error: String? = null) {
        session = null
        dataRevision++
        hallSnapshot = null
        storage.saveToken(null)
        mutableUi.update {
            DriverUiState(checkingSession = false, legal = it.legal, deviceDemoDriver = it.deviceDemoDriver,
                deviceDemoVip = it.deviceDemoVip, busy = it.busy, error = error)
        }
    }

    /**
     * The server's message is preferred; otherwise the HTTP status is shown. For DocumentFailure
     * and IllegalArgumentException their own message is shown, and it becomes empty when null.
     */
    private fun failureMessage(caught: Exception): String = when (caught) {
        is ApiFailure -> caught.responseMessage ?: "请求未成功（${caught.status}），请稍后重试。"
        is DeviceDemoLoginMissing -> "本机未配置该演示账号。"
        is DocumentFailure, is IllegalArgumentException -> caught.message.orEmpty()
        is IOException, is JSONException -> "网络连接失败，请稍后重试。"
        else -> "操作未完成，请稍后重试。"
    }
}
