package cn.velvivan.driver

internal data class DriverSession(val token: String, val user: DriverUser)
