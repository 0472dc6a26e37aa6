/*
 * Keeps Firebase Cloud Messaging token state in one private SharedPreferences file: the current
 * token, a previous token, the last synced token with its time, and an automatic-sync flag.
 * getToken asks Firebase for a fresh token, stores it through saveToken and falls back to the
 * value cached before the request. saveToken keeps the first replaced token as previous until
 * markTokenSynced confirms the current one, and getLegacyMigrationToken reads that previous token.
 * shouldSync decides whether the server needs the token again. The methods that read and then
 * write several keys are synchronized on the class.
 */
package com.daldelor.ru.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.messaging.FirebaseMessaging;

import unnamed.TokenCallback;

public final class FirebaseTokenManager {

    public static final String TAG = "FoizPush";

    private static final String PREFS_NAME = "foiz_firebase_token";
    private static final String KEY_CURRENT_TOKEN = "fcm_token";
    private static final String KEY_LAST_SYNCED_TOKEN = "last_synced_fcm_token";
    private static final String KEY_PREVIOUS_TOKEN = "previous_fcm_token";
    private static final String KEY_LAST_SYNC_TIME = "last_fcm_sync_time";
    private static final String KEY_SYNC_ENABLED = "automatic_fcm_sync_enabled";

    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, so an unchanged token is sent again after one
     * week.
     */
    private static final long SYNC_INTERVAL_MS = 7L * 24L * 60L * 60L * 1000L;

    private FirebaseTokenManager() {
    }

    public static void getToken(Context context, TokenCallback callback) {
        if (context == null) {
            deliver(callback, null);
            return;
        }
        Context appContext = context.getApplicationContext();
        // The cache is read before the request, so the fallback is the token stored before this
        // call.
        String cachedToken = getCachedToken(appContext);
        Log.i(TAG, "Запрашиваем FCM-токен");
        try {
            FirebaseMessaging messaging = FirebaseMessaging.getInstance();
            // The listener runs on the main thread and passes on either the fresh token or the
            // earlier cached one, which may be null.
            messaging.getToken().addOnCompleteListener(TaskExecutors.MAIN_THREAD, task -> {
                String freshToken = task.isSuccessful() ? task.getResult() : null;
                if (!TextUtils.isEmpty(freshToken)) {
                    saveToken(appContext, freshToken);
                    Log.i(TAG, "FCM-токен получен");
                    notifyCallback(callback, freshToken);
                    return;
                }
                Log.w(TAG, "Не удалось получить FCM-токен", task.getException());
                notifyCallback(callback, cachedToken);
            });
        } catch (Exception exception) {
            Log.e(TAG, "Ошибка запуска получения FCM-токена", exception);
            // If starting the request throws, the callback runs at once on the caller's thread
            // with the cached token.
            deliver(callback, cachedToken);
        }
    }

    public static String getCachedToken(Context context) {
        if (context == null) {
            return null;
        }
        return prefs(context).getString(KEY_CURRENT_TOKEN, null);
    }

    /**
     * The lookup order is previous token, then last synced token, then freshToken. For example,
     * with no previous token, last synced "A" and fresh "B", it returns "A".
     */
    public static String getLegacyMigrationToken(Context context, String freshToken) {
        if (context == null) {
            return freshToken;
        }
        SharedPreferences prefs = prefs(context);
        String previous = prefs.getString(KEY_PREVIOUS_TOKEN, null);
        if (!TextUtils.isEmpty(previous)) {
            return previous;
        }
        String lastSynced = prefs.getString(KEY_LAST_SYNCED_TOKEN, null);
        return TextUtils.isEmpty(lastSynced) ? freshToken : lastSynced;
    }

    public static synchronized void saveToken(Context context, String token) {
        if (context == null || TextUtils.isEmpty(token)) {
            return;
        }
        SharedPreferences prefs = prefs(context);
        String currentToken = prefs.getString(KEY_CURRENT_TOKEN, null);
        String previousToken = prefs.getString(KEY_PREVIOUS_TOKEN, null);
        String lastSynced = prefs.getString(KEY_LAST_SYNCED_TOKEN, null);
        SharedPreferences.Editor editor = prefs.edit();
        // Previous is only filled while it is empty. Trace: current "A" and no previous, then save
        // "B" gives previous "A" and current "B". A later save of "C" keeps previous "A" and sets
        // current "C".
        if (!token.equals(currentToken)) {
            if (TextUtils.isEmpty(previousToken)) {
                if (!TextUtils.isEmpty(currentToken)) {
                    editor.putString(KEY_PREVIOUS_TOKEN, currentToken);
                } else if (!TextUtils.isEmpty(lastSynced)) {
                    editor.putString(KEY_PREVIOUS_TOKEN, lastSynced);
                }
            }
            editor.putString(KEY_CURRENT_TOKEN, token);
        } else if (TextUtils.isEmpty(currentToken)) {
            editor.putString(KEY_CURRENT_TOKEN, token);
        }
        // apply writes in the background, so a read right after this returns the new values from
        // memory.
        editor.apply();
    }

    public static void notifyCallback(TokenCallback callback, String token) {
        deliver(callback, token);
    }

    private static void deliver(TokenCallback callback, String token) {
        if (callback != null) {
            callback.onToken(token);
        }
    }

    public static void enableAutomaticSync(Context context) {
        if (context == null) {
            return;
        }
        prefs(context).edit().putBoolean(KEY_SYNC_ENABLED, true).apply();
    }

    public static void disableAutomaticSync(Context context) {
        if (context == null) {
            return;
        }
        prefs(context).edit().putBoolean(KEY_SYNC_ENABLED, false)
                .remove(KEY_PREVIOUS_TOKEN)
                .remove(KEY_LAST_SYNCED_TOKEN)
                .remove(KEY_LAST_SYNC_TIME)
                .apply();
    }

    public static boolean isAutomaticSyncEnabled(Context context) {
        // The flag defaults to true when it was never written.
        return context != null && prefs(context).getBoolean(KEY_SYNC_ENABLED, true);
    }

    public static synchronized void resetForFreshInstall(Context context) {
        if (context == null) {
            return;
        }
        // commit writes synchronously, so the cleared state is on disk before this method returns.
        // Sync is left disabled.
        prefs(context).edit().clear().putBoolean(KEY_SYNC_ENABLED, false).commit();
    }

    public static boolean shouldSync(Context context, String freshToken) {
        if (context == null || TextUtils.isEmpty(freshToken) || !isAutomaticSyncEnabled(context)) {
            return false;
        }
        SharedPreferences prefs = prefs(context);
        String lastSynced = prefs.getString(KEY_LAST_SYNCED_TOKEN, null);
        long lastSyncTime = prefs.getLong(KEY_LAST_SYNC_TIME, 0L);
        // A token that differs from the last synced one is sent at once. An unchanged token is
        // only sent again once the interval has passed.
        if (!freshToken.equals(lastSynced)) {
            return true;
        }
        return System.currentTimeMillis() - lastSyncTime >= SYNC_INTERVAL_MS;
    }

    public static synchronized boolean markTokenSynced(Context context, String token) {
        if (context == null || TextUtils.isEmpty(token)) {
            return false;
        }
        SharedPreferences prefs = prefs(context);
        String currentToken = prefs.getString(KEY_CURRENT_TOKEN, null);
        // The result is false when the current token changed during the request, e.g. "A" was
        // synced but current is now "B". In that case the previous token is kept so the caller can
        // retry.
        boolean currentTokenSynced = TextUtils.isEmpty(currentToken) || token.equals(currentToken);
        SharedPreferences.Editor editor = prefs.edit()
                .putString(KEY_LAST_SYNCED_TOKEN, token)
                .putLong(KEY_LAST_SYNC_TIME, System.currentTimeMillis());
        if (TextUtils.isEmpty(currentToken)) {
            editor.putString(KEY_CURRENT_TOKEN, token);
        }
        if (currentTokenSynced) {
            editor.remove(KEY_PREVIOUS_TOKEN);
        }
        // Any confirmed sync turns automatic sync back on.
        editor.putBoolean(KEY_SYNC_ENABLED, true).apply();
        return currentTokenSynced;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
