package cn.velvivan.driver

internal enum class DriverSection { Hall, Orders, Messages, Wallet, Profile, Qualification, Support, Account }
