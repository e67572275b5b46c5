/*
 * Refreshes qualification data by passing the session and revision to refreshQualification.
 */
package cn.velvivan.driver

internal suspend fun DriverViewModel.refreshQualificationsStep(current: DriverSession, revision: Int) {
    refreshQualification(current, revision)
}
