package cn.velvivan.driver

internal data class DriverRestriction(
    val id: String,
    val kind: String,
    val reason: String,
    val restricted: Boolean,
    val createdAt: String,
)
