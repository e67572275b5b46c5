/*
 * Value record of one restriction: id, kind, reason, restricted flag and creation time as text.
 */
package cn.velvivan.driver

data class DriverRestriction(
    val id: String,
    val kind: String,
    val reason: String,
    val restricted: Boolean,
    val createdAt: String,
)
