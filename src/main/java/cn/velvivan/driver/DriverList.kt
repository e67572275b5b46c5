/*
 * Maps each list to the section that shows it, and several lists share one section.
 */
package cn.velvivan.driver

enum class DriverList(val section: DriverSection) {
    Hall(DriverSection.Hall),
    Orders(DriverSection.Orders),
    Messages(DriverSection.Messages),
    /**
     * Ledger and Withdrawals both map to Wallet, so the section value alone cannot tell them
     * apart.
     */
    Ledger(DriverSection.Wallet),
    Withdrawals(DriverSection.Wallet),
    Vip(DriverSection.Profile),
    Restrictions(DriverSection.Support),
    Cases(DriverSection.Support),
    AppealOrders(DriverSection.Support),
}
