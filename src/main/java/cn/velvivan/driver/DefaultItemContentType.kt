/*
 * A content-type function that returns null for every item it receives.
 */
package cn.velvivan.driver

val DefaultItemContentType = { _: Any? -> null }
