/*
 * Holds a function reference that returns the id of a DriverCase.
 */
package cn.velvivan.driver

private val LoadPageCaseId: (DriverCase) -> String = DriverCase::id
