/*
 * The failure of a demo sign-in whose account the device demo file lacks.
 */
package cn.velvivan.driver

internal class DeviceDemoLoginMissing : Exception()
