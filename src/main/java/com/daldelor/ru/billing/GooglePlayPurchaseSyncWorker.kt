/*
 * Runs as a WorkManager job that sends one Google Play purchase to the backend through
 * BillingApi.send and turns the reply into a WorkManager result. doWork reads the purchase token,
 * account hash, checkout token and product ids from the input data and builds a JSON request. It
 * then picks success, retry or failure from the returned status, HTTP code and error code. On
 * success it may also refresh the stored session expiry. Any exception raised inside the try block
 * leads to a retry rather than a failure.
 */
package com.daldelor.ru.billing

import android.content.Context
import android.util.Log
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import androidx.work.Worker
import org.json.JSONArray
import org.json.JSONObject
import unnamed.BillingApi
import unnamed.BillingPrefs

class GooglePlayPurchaseSyncWorker(context: Context, parameters: WorkerParameters) : Worker(context, parameters) {
    override fun doWork(): Result {
        val app = applicationContext
        val data = inputData
        val purchaseToken = data.getString("billing_purchase_token")
        val accountHash = data.getString("billing_account_hash")
        val sessionToken = data.getString("billing_session_token")
        val checkoutToken = data.getString("billing_checkout_token")
        // Product ids are read from the raw key-value map as an array. A value of any other type
        // gives null, which makes the job fail below.
        val rawProducts = data.keyValueMap["billing_product_ids"] as? Array<*>
        val productIds = rawProducts?.map { it as String }?.toTypedArray()
        // The session token is not required: when it is missing it is sent as JSON null. Missing
        // required values give failure, not retry, because running the job again cannot supply
        // them.
        if (purchaseToken.isNullOrEmpty() || accountHash.isNullOrEmpty() || checkoutToken.isNullOrEmpty() || productIds == null || productIds.isEmpty()) {
            return Result.failure()
        }
        return try {
            val body = JSONObject().apply {
                put("method", "google_play_purchase")
                put("api_version", "2")
                put("billing_contract_version", 1)
                put("google_verification_api", "purchases.productsv2.getproductpurchasev2")
                put("package_name", app.packageName)
                put("purchase_token", purchaseToken)
                put("product_ids", JSONArray(productIds))
                // Missing or differently typed optional values fall back to defaults: 0 for the
                // purchase time and user id, and 1 for the quantity.
                put("purchase_time_ms", (data.keyValueMap["billing_purchase_time"] as? Long) ?: 0L)
                put("quantity", (data.keyValueMap["billing_quantity"] as? Int) ?: 1)
                put("user_id", (data.keyValueMap["billing_user_id"] as? Long) ?: 0L)
                put("obfuscated_account_id", accountHash)
                put("checkout_token", checkoutToken)
                put("installation_id", BillingPrefs.installationId(app))
                put("session_token", if (sessionToken.isNullOrEmpty()) JSONObject.NULL else sessionToken)
                // If the package info lookup throws, the version is sent as an empty string and
                // the request still goes out.
                put("app_version", try { app.packageManager.getPackageInfo(app.packageName, 0).versionName } catch (e: Exception) { "" })
                put("billing_library", "8.0.0")
            }
            val response = BillingApi.send(app, body)
            // The "googlePlayPurchase" field wins. "purchase_status" is read only when that field
            // is absent, and an empty string results when both are missing, so the case is decided
            // by the code checks below.
            val purchaseStatus = (response.body as JSONObject).optString("googlePlayPurchase", (response.body as JSONObject).optString("purchase_status", ""))
            // The status branch is checked first, so a recognised success status wins even if the
            // HTTP code is, say, 500.
            when {
                "yes".equals(purchaseStatus, true) ||
                    "processed".equals(purchaseStatus, true) ||
                    "already_processed".equals(purchaseStatus, true) ||
                    "consumed".equals(purchaseStatus, true) -> {
                    // The expiry is updated only when this job's session token equals the
                    // currently stored one, so a job queued under another session leaves it alone.
                    // If session_expires_at is absent, the stored value is written back unchanged.
                    if (!sessionToken.isNullOrEmpty() && sessionToken == BillingPrefs.sessionToken(app)) {
                        BillingPrefs.setSessionExpiresAt(
                            app,
                            (response.body as JSONObject).optLong("session_expires_at", BillingPrefs.sessionExpiresAt(app)),
                        )
                    }
                    Result.success()
                }
                // Transient server-side conditions are retried later
                response.code == 408 ||
                    response.code == 425 ||
                    response.code == 429 ||
                    response.code >= 500 ||
                    "PURCHASE_PROCESSING" == (response.body as JSONObject).optString("error_code", "") ||
                    "GOOGLE_API_TEMPORARY_ERROR" == (response.body as JSONObject).optString("error_code", "") -> Result.retry()
                else -> {
                    // Every other outcome counts as permanent: it is logged with the HTTP and
                    // error codes, and the job ends without a retry.
                    Log.w("FoizBilling", "Purchase delivery rejected; http=${response.code}; code=${(response.body as JSONObject).optString("error_code", "")}")
                    Result.failure()
                }
            }
        } catch (exc: Exception) {
            // Errors from building the request, sending it or casting the response body all end in
            // a retry.
            Log.w("FoizBilling", "Purchase delivery postponed", exc)
            Result.retry()
        }
    }
}
