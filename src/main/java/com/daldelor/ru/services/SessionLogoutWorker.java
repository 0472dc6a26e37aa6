/*
 * Runs as a WorkManager job that sends a logout request for a session and installation pair. The
 * pair comes from the job's input data or, if neither input value is set, from pending values in
 * the "foiz_app_session_v2" preferences.
 */
package com.daldelor.ru.services;

import android.content.Context;
import android.text.TextUtils;

import androidx.work.Data;
import androidx.work.ListenableWorker.Result;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.json.JSONObject;

import unnamed.ApiRequest;
import unnamed.ApiResponse;
import unnamed.SessionManager;

public final class SessionLogoutWorker extends Worker {

    public SessionLogoutWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public final Result doWork() {
        Data input = getInputData();
        String session = input.getString("logout_session");
        String installation = input.getString("logout_installation");
        // The pending values are used only when both input values are empty. If just one is given,
        // the input is used and the check below ends the job.
        boolean usePending = TextUtils.isEmpty(session) && TextUtils.isEmpty(installation);
        Context context = getApplicationContext();
        // Without input data, fall back to the logout stored as pending.
        if (usePending) {
            session = context.getApplicationContext().getSharedPreferences("foiz_app_session_v2", Context.MODE_PRIVATE)
                    .getString("pending_logout_session", null);
            installation = context.getApplicationContext().getSharedPreferences("foiz_app_session_v2", Context.MODE_PRIVATE)
                    .getString("pending_logout_installation", null);
        }
        // With nothing to log out, the job succeeds without a request.
        if (TextUtils.isEmpty(session) || TextUtils.isEmpty(installation)) {
            return Result.success();
        }
        try {
            JSONObject payload = new JSONObject();
            payload.put("method", "logout");
            payload.put("session_token", session);
            payload.put("installation_id", installation);
            ApiResponse response = ApiRequest.send(context, payload);
            if ("yes".equalsIgnoreCase(((JSONObject) response.body).optString("logout", "no"))) {
                // SessionManager.completeLogout is called only for the pending path. Work started
                // with explicit input data skips it.
                if (usePending) SessionManager.completeLogout(context, installation, session);
                return Result.success();
            }
            // Status codes of 500 and above retry, and other rejections fail.
            return response.statusCode >= 500 ? Result.retry() : Result.failure();
        } catch (Exception exception) {
            // Any exception, including a body that is not a JSONObject, leads to a retry.
            return Result.retry();
        }
    }
}
