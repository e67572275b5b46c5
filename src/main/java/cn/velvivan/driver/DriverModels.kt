/*
 * Turns JSON objects from server responses into the driver app's model types, and holds shared
 * limits, the service time zone and input patterns. Each reader maps one object to one model, and
 * nested readers compose: readWallet calls readWithdrawal, readVip and readVipPurchase call
 * readVipPayment, which calls readVipRefund. Required fields use the org.json get methods, which
 * throw JSONException when a key is missing. Optional fields go through optionalString or isNull
 * checks, so they come back as null. Arrays go through objects, which keeps element order.
 */
package cn.velvivan.driver

import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/**
 * Length caps shared by code that builds closure and refund requests.
 */
const val ACCOUNT_CLOSURE_REASON_LIMIT = 160
const val VIP_REFUND_REASON_LIMIT = 120

/**
 * Fixed zone for service times, so times do not shift with the device's zone setting.
 */
val serviceTimeZone: ZoneId = ZoneId.of("Asia/Shanghai")

/**
 * Eleven digits: a 1, then 3 to 9, then nine more; only a whole-string match such as matches()
 * limits input to exactly that length.
 */
val domesticPhone = Regex("1[3-9][0-9]{9}")

/**
 * Exactly six digits when matched against the whole string.
 */
val smsCode = Regex("[0-9]{6}")

fun readUser(json: JSONObject) = DriverUser(
    id = json.getString("id"),
    role = json.getString("role"),
    displayName = json.getString("displayName"),
)

/**
 * Only note is optional; every other field throws JSONException if absent.
 */
fun readAccountClosure(json: JSONObject) = AccountClosure(
    id = json.getString("id"),
    status = json.getString("status"),
    reason = json.getString("reason"),
    note = json.optionalString("note"),
    createdAt = json.getString("createdAt"),
    updatedAt = json.getString("updatedAt"),
)

/**
 * vehicleId is read only when vehicleName is null, missing or blank, because the elvis right side
 * is evaluated lazily. isNull is also true for a missing key, so version and isCurrentDriver come
 * back as null rather than throwing.
 */
fun readOrder(json: JSONObject) = Order(
    id = json.getString("id"),
    status = json.getString("status"),
    merchantName = json.optionalString("merchantName"),
    vehicleName = json.optionalString("vehicleName") ?: json.getString("vehicleId"),
    pickup = json.getString("pickup"),
    dropoff = json.getString("dropoff"),
    pickupAt = json.getString("pickupAt"),
    fareCents = json.getLong("fareCents"),
    feeNote = json.optionalString("feeNote"),
    contactName = json.optionalString("contactName"),
    contactPhone = json.optionalString("contactPhone"),
    pickupNote = json.optionalString("pickupNote"),
    version = if (json.isNull("version")) null else json.getLong("version"),
    regularOpensAt = json.optionalString("regularOpensAt"),
    availableAt = json.optionalString("availableAt"),
    isCurrentDriver = if (json.isNull("isCurrentDriver")) null else json.getBoolean("isCurrentDriver"),
)

/**
 * Both arrays are required, so a wallet with no entries must still send empty ledger and
 * withdrawals arrays.
 */
fun readWallet(json: JSONObject) = Wallet(
    availableCents = json.getLong("availableCents"),
    heldCents = json.getLong("heldCents"),
    ledger = json.getJSONArray("ledger").objects {
        WalletEntry(
            id = it.getString("id"),
            kind = it.getString("kind"),
            amountCents = it.getLong("amountCents"),
            sourceKey = it.optionalString("sourceKey"),
            occurredAt = it.getString("occurredAt"),
        )
    },
    withdrawals = json.getJSONArray("withdrawals").objects(::readWithdrawal),
)

/**
 * finishedAt may be null, and status and the other fields are required.
 */
fun readWithdrawal(json: JSONObject) = Withdrawal(
    requestKey = json.getString("requestKey"),
    amountCents = json.getLong("amountCents"),
    status = json.getString("status"),
    requestedAt = json.getString("requestedAt"),
    finishedAt = json.optionalString("finishedAt"),
)

/**
 * payments defaults to an empty list when the array is absent. paymentAvailable keeps three
 * states: null when unsent, otherwise the sent true or false.
 */
fun readVip(json: JSONObject) = VipStatus(
    active = json.getBoolean("active"),
    expiresAt = json.optionalString("expiresAt"),
    plans = json.getJSONArray("plans").objects {
        VipPlan(
            id = it.getString("id"),
            priceCents = it.getLong("priceCents"),
            durationDays = it.getInt("durationDays"),
            // A missing or non-positive version is treated as absent.
            version = it.optLong("version").takeIf { value -> value > 0L },
        )
    },
    payments = json.optJSONArray("payments")?.objects(::readVipPayment)
        ?: emptyList(),
    paymentAvailable = if (json.isNull("paymentAvailable")) null
        else json.getBoolean("paymentAvailable"),
    paymentMode = json.optionalString("paymentMode"),
    wechatAppId = json.optionalString("wechatAppId"),
    pendingPayment = json.optJSONObject("pendingPayment")?.let(::readVipPayment),
)

/**
 * The payment fields sit at the top level of the same object; launch exists only when a "launch"
 * object is present, and then all seven of its fields are required.
 */
fun readVipPurchase(json: JSONObject) = VipPurchase(
    payment = readVipPayment(json),
    launch = json.optJSONObject("launch")?.let {
        WechatVipLaunch(
            appId = it.getString("appId"),
            partnerId = it.getString("partnerId"),
            prepayId = it.getString("prepayId"),
            packageValue = it.getString("packageValue"),
            nonceStr = it.getString("nonceStr"),
            timeStamp = it.getString("timeStamp"),
            sign = it.getString("sign"),
        )
    },
)

fun readVipPayment(json: JSONObject) = VipPayment(
    id = json.getString("id"),
    planId = json.getString("planId"),
    priceCents = json.getLong("priceCents"),
    durationDays = json.getInt("durationDays"),
    status = json.getString("status"),
    createdAt = json.optionalString("createdAt"),
    confirmedAt = json.optionalString("confirmedAt"),
    startsAt = json.optionalString("startsAt"),
    expiresAt = json.optionalString("expiresAt"),
    refund = json.optJSONObject("refund")?.let(::readVipRefund),
)

/**
 * reason and updatedAt are required; the two notes may be absent.
 */
fun readVipRefund(json: JSONObject) = VipRefund(
    paymentId = json.getString("paymentId"),
    priceCents = json.getLong("priceCents"),
    status = json.getString("status"),
    reason = json.getString("reason"),
    reviewNote = json.optionalString("reviewNote"),
    resultNote = json.optionalString("resultNote"),
    updatedAt = json.getString("updatedAt"),
)

/**
 * kind falls back to "restriction" when missing or blank, so it is never null.
 */
fun readRestriction(json: JSONObject) = DriverRestriction(
    id = json.getString("id"),
    kind = json.optionalString("kind") ?: "restriction",
    reason = json.getString("reason"),
    restricted = json.getBoolean("restricted"),
    createdAt = json.getString("createdAt"),
)

fun readCase(json: JSONObject) = DriverCase(
    id = json.getString("id"),
    status = json.getString("status"),
    orderId = json.optionalString("orderId"),
    restrictionId = json.optionalString("restrictionId"),
    category = json.getString("category"),
    description = json.getString("description"),
    resolution = json.optionalString("resolution"),
    createdAt = json.getString("createdAt"),
    updatedAt = json.getString("updatedAt"),
    attachmentName = json.optionalString("attachmentName"),
)

/**
 * blacklisted uses optBoolean, which yields false when the key is missing, while restricted and
 * eligible must be present. requestedDocuments is a plain string array read element by element.
 */
fun readQualification(json: JSONObject) = Qualification(
    status = json.getString("status"),
    restricted = json.getBoolean("restricted"),
    restrictionReason = json.optionalString("restrictionReason"),
    blacklisted = json.optBoolean("blacklisted"),
    blacklistReason = json.optionalString("blacklistReason"),
    certificateDaysRemaining = if (json.isNull("certificateDaysRemaining")) null else json.getInt("certificateDaysRemaining"),
    expiresOn = json.optionalString("expiresOn"),
    vehicleId = json.optionalString("vehicleId"),
    vehicleName = json.optionalString("vehicleName"),
    plateNumber = json.optionalString("plateNumber"),
    reason = json.optionalString("reason"),
    requestedDocuments = json.getJSONArray("requestedDocuments").let { array ->
        List(array.length()) { array.getString(it) }
    },
    documents = json.getJSONArray("documents").objects {
        QualificationDocument(
            kind = it.getString("kind"),
            originalName = it.getString("originalName"),
        )
    },
    version = json.getLong("version"),
    eligible = json.getBoolean("eligible"),
    vehicles = json.getJSONArray("vehicles").objects {
        QualificationVehicle(
            id = it.getString("id"),
            name = it.getString("name"),
        )
    },
)

// Null, missing and blank values all read as null.
fun JSONObject.optionalString(name: String): String? =
    if (isNull(name)) null else getString(name).takeIf(String::isNotBlank)

/**
 * Parses each element in index order; an empty array gives an empty list, and a non-object element
 * makes getJSONObject throw.
 */
fun <T> JSONArray.objects(parse: (JSONObject) -> T): List<T> =
    List(length()) { parse(getJSONObject(it)) }
