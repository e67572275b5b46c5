/*
 * Hall search filters; dateOffset counts days from the service date, and null means any date.
 */
package cn.velvivan.driver

data class HallFilters(
    val dateOffset: Int? = null,
    val route: String = "",
    val vehicleId: String? = null
) {
    val hasAdvanced get() = route.isNotBlank() || vehicleId != null
}
