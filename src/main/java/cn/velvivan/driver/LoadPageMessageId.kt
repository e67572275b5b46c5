/*
 * Holds a function reference that returns the id of a DriverMessage.
 */
package cn.velvivan.driver

private val LoadPageMessageId: (DriverMessage) -> String = DriverMessage::id
