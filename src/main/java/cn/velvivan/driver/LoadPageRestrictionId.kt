/*
 * Holds a function reference that returns the id of a DriverRestriction.
 */
package cn.velvivan.driver

private val LoadPageRestrictionId: (DriverRestriction) -> String = DriverRestriction::id
