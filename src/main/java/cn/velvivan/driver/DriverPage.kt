/*
 * Holds paging state: next offset, whether more remain, and any error.
 */
package cn.velvivan.driver

data class DriverPage(
    val offset: Int = 0,
    val hasMore: Boolean = false,
    val error: String? = null,
)
