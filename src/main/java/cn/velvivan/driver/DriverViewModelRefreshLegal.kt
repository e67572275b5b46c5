/*
 * Refreshes the legal content by delegating entirely to loadLegal.
 */
package cn.velvivan.driver

private suspend fun DriverViewModel.refreshLegalStep() {
    loadLegal()
}
