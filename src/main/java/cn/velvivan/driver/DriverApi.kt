/*
 * Wraps a JSON-over-HTTP driver backend as suspend functions. Each function builds a relative path
 * and, where needed, a JSON body, then parses the reply into a domain object. Every call goes
 * through request, which encodes the body as UTF-8 and passes it to requestBytes. requestBytes
 * resolves the path against the base URI on the IO dispatcher, uses GET when there is no body and
 * POST otherwise, and throws ApiFailure for any status outside 200..299. get and send wrap the
 * reply text as a JSONObject, while list endpoints parse it as a JSONArray. The sign-in calls and
 * legalLinks send no token; every other call adds a bearer token taken from a DriverSession.
 */
package cn.velvivan.driver

import android.content.ContentResolver
import android.net.Uri
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class DriverApi(baseUrl: String = "https://driver-api.example/") {
    /**
     * Parsed once at construction, so a malformed baseUrl throws URISyntaxException here and not
     * on the first call.
     */
    private val base = URI(baseUrl)

    suspend fun login(account: String, password: String): DriverSession {
        // Sent without a token; readSession requires the reply to carry both a token string and a
        // user object.
        val response = send("v1/auth/login", json("account" to account, "password" to password))
        return readSession(response)
    }

    suspend fun demoLogin(account: String): DriverSession {
        val response = send("v1/auth/demo", json("account" to account))
        return readSession(response)
    }

    suspend fun requestSms(phone: String): SmsChallenge {
        val json = send("v1/auth/sms/request", json("role" to "driver", "phone" to phone))
        // getString and getLong throw JSONException when a field is missing, while demoCode may be
        // absent and then stays null.
        return SmsChallenge(
            json.getString("challengeId"),
            json.getLong("retryAfterSeconds"),
            json.getLong("expiresInSeconds"),
            json.optionalString("demoCode"),
        )
    }

    suspend fun verifySms(
        sms: DriverSmsSignIn,
        code: String,
        displayName: String?,
        agreementAccepted: Boolean,
    ): DriverSession {
        val body = json("role" to "driver", "phone" to sms.phone, "challengeId" to sms.challenge.id, "code" to code)
        // displayName and agreementAccepted are sent only as a pair, so agreementAccepted is
        // ignored whenever displayName is null.
        if (displayName != null) {
            body.put("displayName", displayName)
            body.put("agreementAccepted", agreementAccepted)
        }
        return readSession(send("v1/auth/sms/verify", body))
    }

    suspend fun me(token: String): DriverUser =
        readUser(get("v1/auth/me", token))

    suspend fun logout(token: String) {
        // The empty JSON object makes this a POST; the reply text is discarded.
        request("v1/auth/logout", token, JSONObject())
    }

    suspend fun androidPushAvailable(token: String): Boolean =
        get("v1/notifications/config", token).getBoolean("androidPushEnabled")

    suspend fun bindAndroidPush(token: String, registrationId: String) {
        request("v1/notifications/android", token, json("registrationId" to registrationId))
    }

    suspend fun removeAndroidPush(token: String, registrationId: String) {
        request("v1/notifications/android/remove", token, json("registrationId" to registrationId))
    }

    suspend fun legalLinks(): LegalLinks =
        get("v1/info/legal", null).let {
            LegalLinks(it.optionalString("termsUrl"), it.optionalString("privacyUrl"))
        }

    suspend fun accountClosure(token: String): AccountClosure? {
        // The reply is trimmed, so a whitespace-only body and a literal null both mean there is no
        // closure.
        val value = request("v1/account/closure", token).trim()
        return if (value.isEmpty() || value == "null") null else readAccountClosure(JSONObject(value))
    }

    suspend fun requestClosure(token: String, reason: String): AccountClosure =
        readAccountClosure(send("v1/account/closure", json("reason" to reason), token))

    /**
     * Each non-null fragment becomes one query parameter. For example, q "a b" with limit 20 and
     * offset 0 gives v1/driver/hall?q=a%20b&limit=20&offset=0&snapshot=1. offset is sent only
     * together with limit, and snapshot=1 only for the first page. pickupDate is written in
     * LocalDate ISO form.
     */
    suspend fun hall(token: String, pickupDate: LocalDate? = null, q: String? = null, vehicleId: String? = null, limit: Int? = null, offset: Int = 0): HallSnapshot {
        val path = queryPath(
            "v1/driver/hall",
            pickupDate?.let { "pickupDate=$it" },
            q?.takeIf { it.isNotBlank() }?.let { "q=${pathSegment(it)}" },
            vehicleId?.let { "vehicleId=${pathSegment(it)}" },
            limit?.let { "limit=$it&offset=$offset" },
            if (offset == 0) "snapshot=1" else null,
        )
        val value = request(path, token)
        // The response is either a bare array of orders or a snapshot object.
        if (value.trimStart().startsWith('[')) {
            // A bare array yields a snapshot built from the orders alone.
            return HallSnapshot(JSONArray(value).objects(::readOrder))
        }
        val json = JSONObject(value)
        return HallSnapshot(
            json.getJSONArray("orders").objects(::readOrder),
            Instant.parse(json.getString("observedAt")),
        )
    }

    suspend fun orders(token: String, view: String? = null, limit: Int? = null, offset: Int = 0): List<Order> {
        // offset is sent only when limit is given, so offset alone is ignored.
        val value = request(
            queryPath("v1/driver/orders", view?.let { "view=$it" }, limit?.let { "limit=$it&offset=$offset" }),
            token,
        )
        return JSONArray(value).objects(::readOrder)
    }

    suspend fun order(token: String, id: String): Order =
        readOrder(get("v1/driver/orders/${pathSegment(id)}", token))

    suspend fun messages(token: String, limit: Int, offset: Int = 0): List<DriverMessage> {
        // Paging parameters are always present here, unlike in hall and orders.
        val value = request("v1/driver/messages?limit=$limit&offset=$offset", token)
        return JSONArray(value).objects { DriverMessage(it.getString("id"), it.getString("orderId"), it.getString("title"), it.getString("createdAt")) }
    }

    suspend fun claim(token: String, id: String, requestKey: String): Order =
        readOrder(send("v1/driver/orders/${pathSegment(id)}/claim", json("requestKey" to requestKey), token))

    suspend fun progress(token: String, order: Order, action: String, requestKey: String): Order =
        readOrder(send(
            "v1/driver/orders/${pathSegment(order.id)}/$action",
            json("requestKey" to requestKey, "version" to checkNotNull(order.version)),
            token,
        ))

    suspend fun wallet(
        token: String,
        ledgerLimit: Int,
        withdrawalLimit: Int,
        ledgerOffset: Int = 0,
        withdrawalOffset: Int = 0,
    ): Wallet =
        readWallet(get("v1/driver/wallet?ledgerLimit=$ledgerLimit&ledgerOffset=$ledgerOffset&withdrawalLimit=$withdrawalLimit&withdrawalOffset=$withdrawalOffset", token))

    suspend fun withdraw(token: String, requestKey: String, amountCents: Long): Withdrawal =
        readWithdrawal(send("v1/driver/withdrawals", json("requestKey" to requestKey, "amountCents" to amountCents), token))

    suspend fun vip(token: String, limit: Int, offset: Int = 0): VipStatus =
        readVip(get("v1/driver/vip?limit=$limit&offset=$offset", token))

    suspend fun buyVip(token: String, plan: VipPlan, requestKey: String): VipPurchase =
        readVipPurchase(send(
            "v1/driver/vip/payments",
            json("planId" to plan.id, "planVersion" to checkNotNull(plan.version), "requestKey" to requestKey),
            token,
        ).also { if (!it.has("planId")) it.put("planId", plan.id) })

    suspend fun resumeVipWechat(token: String, paymentId: String): VipPurchase =
        readVipPurchase(send("v1/driver/vip/payments/${pathSegment(paymentId)}/launch", JSONObject(), token))

    suspend fun refreshVipPayment(token: String, paymentId: String): VipPayment =
        readVipPayment(send("v1/driver/vip/payments/${pathSegment(paymentId)}/refresh", JSONObject(), token))

    suspend fun confirmDemoVip(token: String, payment: VipPayment): VipPayment =
        send("v1/driver/vip/payments/${pathSegment(payment.id)}/demo-confirm", JSONObject(), token)
            .let {
                // The reply is merged into the existing payment. confirmedAt keeps its old value
                // when the reply omits it, but startsAt and expiresAt are replaced and become null
                // when absent.
                payment.copy(
                    status = it.getString("status"),
                    confirmedAt = it.optionalString("confirmedAt") ?: payment.confirmedAt,
                    startsAt = it.optionalString("startsAt"),
                    expiresAt = it.optionalString("expiresAt"),
                )
            }

    suspend fun refundVip(token: String, paymentId: String, reason: String): VipRefund =
        readVipRefund(send("v1/driver/vip/payments/${pathSegment(paymentId)}/refund", json("reason" to reason), token))

    suspend fun qualification(token: String): Qualification =
        readQualification(get("v1/driver/qualification", token))

    suspend fun submitQualification(token: String, version: Long, vehicleId: String, plate: String, expiry: String): Qualification =
        readQualification(send("v1/driver/qualification/submit", json("version" to version, "vehicleId" to vehicleId, "plateNumber" to plate, "expiresOn" to expiry), token))

    suspend fun uploadQualification(token: String, kind: String, uri: Uri, resolver: ContentResolver): Qualification =
        readQualification(uploadDocument("v1/driver/qualification/documents/${pathSegment(kind)}", token, uri, resolver))

    suspend fun restrictions(token: String, limit: Int, offset: Int = 0): List<DriverRestriction> =
        JSONArray(request("v1/driver/restrictions?limit=$limit&offset=$offset", token)).objects(::readRestriction)

    suspend fun cases(token: String, orderId: String?, limit: Int, offset: Int = 0): List<DriverCase> =
        JSONArray(
            request(
                queryPath("v1/driver/cases", orderId?.let { "orderId=${pathSegment(it)}" }, "limit=$limit&offset=$offset"),
                token,
            ),
        ).objects(::readCase)

    suspend fun submitAppeal(token: String, key: String, target: AppealTarget, category: String, description: String): DriverCase {
        // Order targets send orderId; every other target type sends restrictionId under the same
        // target id.
        val field = if (target.type == AppealType.Order) "orderId" else "restrictionId"
        return readCase(send(
            "v1/driver/cases",
            json("requestKey" to key, "kind" to "driver_appeal", field to target.id, "category" to category, "description" to description),
            token,
        ))
    }

    suspend fun attachCaseFile(token: String, caseId: String, uri: Uri, resolver: ContentResolver): DriverCase =
        readCase(uploadDocument("v1/driver/cases/${pathSegment(caseId)}/attachment", token, uri, resolver))

    private suspend fun uploadDocument(path: String, token: String, uri: Uri, resolver: ContentResolver): JSONObject =
        withContext(Dispatchers.IO) {
            uploadDocumentBody(resolver, uri, path, token)
        }

    private fun readSession(json: JSONObject): DriverSession =
        DriverSession(json.getString("token"), readUser(json.getJSONObject("user")))

    private fun queryPath(path: String, vararg parameters: String?): String =
        path + parameters.filterNotNull().takeIf { it.isNotEmpty() }?.joinToString(prefix = "?", separator = "&").orEmpty()

    private suspend fun get(path: String, token: String?): JSONObject =
        JSONObject(request(path, token))

    /**
     * The token defaults to null, which is what the sign-in calls rely on.
     */
    private suspend fun send(path: String, body: JSONObject, token: String? = null): JSONObject =
        JSONObject(request(path, token, body))

    private suspend fun request(path: String, token: String?, body: JSONObject? = null): String =
        requestBytes(path, token, body?.toString()?.toByteArray(Charsets.UTF_8), "application/json; charset=UTF-8")

    internal suspend fun requestBytes(path: String, token: String?, body: ByteArray?, contentType: String): String =
        withContext(Dispatchers.IO) {
            val connection = (base.resolve(path).toURL().openConnection() as HttpURLConnection).apply {
                // The method depends only on whether a body exists, so an empty byte array still
                // produces a POST.
                requestMethod = if (body == null) "GET" else "POST"
                connectTimeout = 8_000
                readTimeout = 12_000
                // Redirects are not followed, so a 3xx status lands in the error branch and throws
                // ApiFailure.
                instanceFollowRedirects = false
                useCaches = false
                setRequestProperty("Accept", "application/json")
                if (token != null) setRequestProperty("Authorization", "Bearer $token")
            }
            try {
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", contentType)
                    // Fixed-length mode sends a Content-Length header and streams the bytes
                    // without buffering them.
                    connection.setFixedLengthStreamingMode(body.size)
                    connection.outputStream.use { it.write(body) }
                }
                // Reading responseCode performs the exchange and waits for the status line.
                val status = connection.responseCode
                if (status in 200..299) {
                    connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                } else {
                    // errorStream can be null. A body that is not JSON yields a null payload, so
                    // ApiFailure then carries only the status.
                    val payload = connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                        ?.let { runCatching { JSONObject(it) }.getOrNull() }
                    throw ApiFailure(status, payload?.optionalString("code"), payload?.optionalString("message"))
                }
            } finally {
                // Runs on success and on failure, so the connection is always released.
                connection.disconnect()
            }
        }

    /**
     * put(String, Any) keeps Long, Int and Boolean values as JSON numbers and booleans.
     */
    private fun json(vararg pairs: Pair<String, Any>): JSONObject = JSONObject().apply {
        for ((key, value) in pairs) put(key, value)
    }

    /**
     * URLEncoder does form encoding, which turns a space into "+". Swapping that for %20 makes the
     * result valid in paths and query values. A literal plus is already %2B, so "a b+c" becomes
     * "a%20b%2Bc".
     */
    internal fun pathSegment(value: String): String =
        URLEncoder.encode(value, Charsets.UTF_8.name()).replace("+", "%20")
}
