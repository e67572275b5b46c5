/*
 * Declares a message-less exception type that only code in this file can use.
 */
package cn.velvivan.driver

private class DeviceDemoLoginMissing : Exception()
