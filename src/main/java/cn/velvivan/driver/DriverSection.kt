/*
 * Eight sections, Hall to Account; declaration order fixes each one's ordinal.
 */
package cn.velvivan.driver

enum class DriverSection { Hall, Orders, Messages, Wallet, Profile, Qualification, Support, Account }
