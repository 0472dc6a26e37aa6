/*
 * Stores a newly received token and, only when a user is logged in, enables automatic sync and has
 * SyncScheduler schedule both a periodic and an immediate push-token sync.
 */
package com.daldelor.ru.services;

import android.content.Context;
import android.text.TextUtils;

import unnamed.SessionManager;
import unnamed.SyncScheduler;

public final class PushTokenSyncService {

    private PushTokenSyncService() {
    }

    public static void syncIfNeeded(Context context, String token) {
        if (context == null || TextUtils.isEmpty(token)) {
            return;
        }
        FirebaseTokenManager.saveToken(context, token);
        if (SessionManager.isLoggedIn(context)) {
            FirebaseTokenManager.enableAutomaticSync(context);
            SyncScheduler.schedulePushSync(context);
            SyncScheduler.scheduleSyncNow(context);
        }
    }
}
