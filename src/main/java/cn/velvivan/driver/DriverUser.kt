package cn.velvivan.driver

internal data class DriverUser(val id: String, val role: String, val displayName: String)
