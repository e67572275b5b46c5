/*
 * Holds an SmsChallenge with its phone and receipt time in millis; registration defaults to not
 * required.
 */
package cn.velvivan.driver

data class DriverSmsSignIn(
    val challenge: SmsChallenge,
    val phone: String,
    val receivedAtMillis: Long,
    val registrationRequired: Boolean = false,
)
