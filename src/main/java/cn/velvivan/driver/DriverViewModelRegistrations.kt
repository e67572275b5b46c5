/*
 * Collects DriverPushEvents.registrations, suspending while it passes each non-null value to
 * synchronizePush.
 */
package cn.velvivan.driver

internal suspend fun DriverViewModel.collectRegistrations() {
    DriverPushEvents.registrations.collect(PushRegistrationCollector(this))
}
