/*
 * Pairs a token string with its DriverUser; equality compares both.
 */
package cn.velvivan.driver

data class DriverSession(val token: String, val user: DriverUser)
