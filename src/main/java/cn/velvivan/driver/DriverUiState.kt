/*
 * Holds the driver app's screen state as one immutable value whose defaults describe a fresh
 * start: the session check is pending, no user is set, the Hall section is shown and lists are
 * empty. As a data class, copy() derives changed states and equality compares every field.
 * Per-list paging lives in the pages map and is read through page().
 */
package cn.velvivan.driver

import java.time.LocalDate

/**
 * The appending field holds one nullable DriverList, so this state can mark at most one list as
 * appending at a time.
 */
data class DriverUiState(
    val checkingSession: Boolean = true,
    val user: DriverUser? = null,
    val smsSignIn: DriverSmsSignIn? = null,
    val legal: LegalLinks? = null,
    val deviceDemoDriver: Boolean = false,
    val deviceDemoVip: Boolean = false,
    val section: DriverSection = DriverSection.Hall,
    val hall: List<Order> = emptyList(),
    val hallFilters: HallFilters = HallFilters(),
    val hallResultDate: LocalDate? = null,
    val hallLoaded: Boolean = false,
    val orders: List<Order> = emptyList(),
    val messages: List<DriverMessage> = emptyList(),
    val detail: Order? = null,
    val detailVerified: Boolean = false,
    val returnToMessages: Boolean = false,
    val history: Boolean = false,
    val pages: Map<DriverList, DriverPage> = emptyMap(),
    val appending: DriverList? = null,
    val wallet: Wallet? = null,
    val walletBalanceStale: Boolean = false,
    val withdrawalReceipt: Withdrawal? = null,
    val withdrawalToRetry: Long? = null,
    val vip: VipStatus? = null,
    val qualification: Qualification? = null,
    val qualificationReturn: DriverSection = DriverSection.Profile,
    val qualificationEditRequested: Boolean = false,
    val supportOrder: Order? = null,
    val supportReturn: DriverSection = DriverSection.Profile,
    val appealOrders: List<Order> = emptyList(),
    val appealTarget: AppealTarget? = null,
    val restrictions: List<DriverRestriction> = emptyList(),
    val cases: List<DriverCase> = emptyList(),
    val closure: AccountClosure? = null,
    val closureLoaded: Boolean = false,
    val pushState: DriverPushState = DriverPushState.Unconfigured,
    val pushOptedIn: Boolean = false,
    val hallSoundEnabled: Boolean = true,
    val online: Boolean = false,
    val loading: Boolean = false,
    val busy: Boolean = false,
    val error: String? = null,
    val notice: String? = null,
) {
    // Returns a new default DriverPage when the list has no entry, so callers never get null. The
    // default is not stored, so pages stays unchanged.
    fun page(list: DriverList): DriverPage = pages[list] ?: DriverPage()
}
