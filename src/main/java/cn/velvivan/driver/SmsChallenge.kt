/*
 * Holds an SMS challenge id, its retry wait and lifetime in seconds, and an optional demoCode.
 */
package cn.velvivan.driver

data class SmsChallenge(
    val id: String,
    val retryAfterSeconds: Long,
    val expiresInSeconds: Long,
    val demoCode: String?,
)
