/*
 * Lists eight push states, from Unconfigured through Checking and Connecting to On and Failed.
 */
package cn.velvivan.driver

enum class DriverPushState {
    Unconfigured,
    Checking,
    Unavailable,
    Off,
    PermissionNeeded,
    Connecting,
    On,
    Failed,
}
