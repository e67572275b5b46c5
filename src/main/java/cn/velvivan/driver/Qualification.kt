/*
 * Holds a qualification record: its status, restriction and blacklist flags with reasons,
 * certificate expiry, linked vehicle, requested and uploaded documents, and selectable vehicles.
 */
package cn.velvivan.driver

data class Qualification(
    val status: String,
    val restricted: Boolean,
    val restrictionReason: String?,
    val blacklisted: Boolean,
    val blacklistReason: String?,
    val certificateDaysRemaining: Int?,
    val expiresOn: String?,
    val vehicleId: String?,
    val vehicleName: String?,
    val plateNumber: String?,
    val reason: String?,
    val requestedDocuments: List<String>,
    val documents: List<QualificationDocument>,
    val version: Long,
    val eligible: Boolean,
    val vehicles: List<QualificationVehicle>,
) {
    /**
     * True only for status "approved" with known days remaining at most 30: 30 gives true, 31
     * gives false, and null gives false.
     */
    val needsCertificateUpdate: Boolean
        get() = status == "approved" && (certificateDaysRemaining?.let { it <= 30 } ?: false)
}

data class QualificationVehicle(val id: String, val name: String)
