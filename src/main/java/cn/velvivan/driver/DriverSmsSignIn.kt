package cn.velvivan.driver

internal data class DriverSmsSignIn(
    val challenge: SmsChallenge,
    val phone: String,
    val receivedAtMillis: Long,
    val registrationRequired: Boolean = false,
)
