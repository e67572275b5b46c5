package cn.velvivan.driver

internal enum class DriverPushState {
    Unconfigured,
    Checking,
    Unavailable,
    Off,
    PermissionNeeded,
    Connecting,
    On,
    Failed,
}
