/*
 * Enqueues PushTokenSyncWorker as unique work under two names. The daily periodic work uses KEEP,
 * so calling schedulePushSync again leaves an existing schedule and its timing untouched. The
 * one-time work uses REPLACE, so a new call cancels a run that is still pending and enqueues a
 * fresh one.
 */
package unnamed;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.daldelor.ru.services.PushTokenSyncWorker;

import java.util.concurrent.TimeUnit;

/**
 * Schedules PushTokenSyncWorker: once a day, and once now for a new token.
 */
public final class SyncScheduler {

    /**
     * Separate names let the immediate run coexist with the daily one instead of replacing it.
     */
    private static final String PERIODIC_WORK = "push_token_sync_periodic";
    private static final String IMMEDIATE_WORK = "push_token_sync_now";

    private SyncScheduler() {
    }

    public static void schedulePushSync(Context context) {
        PeriodicWorkRequest request =
                new PeriodicWorkRequest.Builder(PushTokenSyncWorker.class, 1, TimeUnit.DAYS).build();
        WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(PERIODIC_WORK, ExistingPeriodicWorkPolicy.KEEP, request);
    }

    public static void scheduleSyncNow(Context context) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(PushTokenSyncWorker.class).build();
        WorkManager.getInstance(context).enqueueUniqueWork(IMMEDIATE_WORK, ExistingWorkPolicy.REPLACE, request);
    }
}
