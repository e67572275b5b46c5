/*
 * Identifies an appeal target by type, id and label, with an optional suggested category.
 */
package cn.velvivan.driver

data class AppealTarget(
    val type: AppealType,
    val id: String,
    val label: String,
    val suggestedCategory: String = ""
)
