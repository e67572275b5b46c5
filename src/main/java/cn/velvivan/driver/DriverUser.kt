/*
 * Value record of a user's id, role and display name, compared by all three.
 */
package cn.velvivan.driver

data class DriverUser(val id: String, val role: String, val displayName: String)
