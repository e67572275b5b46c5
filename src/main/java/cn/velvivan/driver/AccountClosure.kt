/*
 * Holds one account closure record: id, status, reason, an optional note and timestamps.
 */
package cn.velvivan.driver

data class AccountClosure(
    val id: String,
    val status: String,
    val reason: String,
    val note: String?,
    val createdAt: String,
    val updatedAt: String
)
