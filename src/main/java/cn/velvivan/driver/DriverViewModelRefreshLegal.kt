/*
 * Refreshes the legal content by delegating entirely to loadLegal.
 */
package cn.velvivan.driver

internal suspend fun DriverViewModel.refreshLegalStep() {
    loadLegal()
}
