/*
 * Runs as a WorkManager job that sends the cached FCM token, together with the session token and
 * installation id, to the API as method push_token_sync. It maps the reply onto a WorkManager
 * Result.
 */
package com.daldelor.ru.services;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.work.ListenableWorker.Result;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.json.JSONObject;

import unnamed.ApiRequest;
import unnamed.ApiResponse;
import unnamed.DeviceGuard;
import unnamed.SessionManager;

public final class PushTokenSyncWorker extends Worker {

    public PushTokenSyncWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public final Result doWork() {
        Context context = getApplicationContext();
        String session = SessionManager.getSessionToken(context);
        String installation = SessionManager.getInstallationId(context);
        String token = FirebaseTokenManager.getCachedToken(context);
        if (TextUtils.isEmpty(session) || TextUtils.isEmpty(installation)
                || TextUtils.isEmpty(token) || !SessionManager.isLoggedIn(context)
                || DeviceGuard.isBlocked(context)) {
            // Missing data or a blocked device ends with success, so WorkManager does not retry.
            return Result.success();
        }
        try {
            JSONObject payload = new JSONObject();
            payload.put("method", "push_token_sync");
            payload.put("installation_id", installation);
            payload.put("session_token", session);
            payload.put("fcm_token", token);
            String appVersion;
            try {
                appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (Exception exception) {
                // If the version name can't be read, an empty string is sent.
                appVersion = "";
            }
            payload.put("app_version", appVersion);
            ApiResponse response = ApiRequest.send(context, payload);
            JSONObject body = (JSONObject) response.body;
            // Only "yes", in any case, counts as confirmation, and a missing key reads as "no".
            if ("yes".equalsIgnoreCase(body.optString("pushTokenSync", "no"))) {
                // The session changed while the request was running.
                if (!session.equals(SessionManager.getSessionToken(context))) {
                    return Result.success();
                }
                // The job retries when the confirmed token is no longer the current one, so the
                // newer token is sent on the next run.
                boolean currentTokenSynced = FirebaseTokenManager.markTokenSynced(context, token);
                // The expiry from the reply is stored, and the stored value is kept when the field
                // is absent.
                SessionManager.setSessionExpiresAt(context,
                        body.optLong("session_expires_at",
                                SessionManager.getSessionExpiresAt(context)));
                Log.i(FirebaseTokenManager.TAG, "FCM-токен подтверждён API v2");
                return currentTokenSynced ? Result.success() : Result.retry();
            }
            String errorCode = body.optString("error_code", "");
            if (response.statusCode == 401 || "SESSION_INVALID".equals(errorCode)) {
                // Local state is cleared only if the session is still the one that was sent, so a
                // newer login is not wiped.
                if (session.equals(SessionManager.getSessionToken(context))) {
                    SessionManager.clearSession(context);
                    FirebaseTokenManager.disableAutomaticSync(context);
                    DeviceGuard.reset(context);
                }
                return Result.success();
            }
            // Status codes of 500 and above retry. Other failures, e.g. 400, end the job as
            // failed.
            return response.statusCode >= 500 ? Result.retry() : Result.failure();
        } catch (Exception exception) {
            Log.w(FirebaseTokenManager.TAG, "Фоновая синхронизация FCM отложена", exception);
            // Any exception, such as a network error or a non-object body, schedules a retry.
            return Result.retry();
        }
    }
}
