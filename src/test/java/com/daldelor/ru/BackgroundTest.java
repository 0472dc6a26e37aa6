/*
 * Runs the background workers and the file provider inside the app process. It covers
 * SessionLogoutWorker with given or pending sessions, the purchase sync worker before and after
 * payment and under failing replies, and FileProvider with the app's authority. Workers go through
 * AppTestBase.run, so an expected ENQUEUED means the worker asked for a retry.
 */
package com.daldelor.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.net.Uri;

import androidx.core.content.FileProvider;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;

import com.daldelor.ru.billing.GooglePlayPurchaseSyncWorker;
import com.daldelor.ru.services.SessionLogoutWorker;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import unnamed.SessionManager;

public class BackgroundTest extends AppTestBase {

    @Test
    public void logoutWorkerLogsOutGivenOrPendingSessions() throws Exception {
        String session = register("device-out", "gleb", "pw12345").getString("session");
        Data given = new Data.Builder().putString("logout_session", session).putString("logout_installation", "inst").build();
        // The input data names the session and installation to log out directly.
        assertEquals(WorkInfo.State.SUCCEEDED, logout(given).getState());

        // the API no longer knows that session: a pending logout of it fails and stays
        SharedPreferences prefs = app.getSharedPreferences("foiz_app_session_v2", 0);
        // Writes the pending logout straight into SessionManager's preferences, for a session
        // already logged out above.
        prefs.edit().putString("pending_logout_session", session).putString("pending_logout_installation", "inst").commit();
        assertEquals(WorkInfo.State.FAILED, logout(Data.EMPTY).getState());
        // The failed attempt keeps the pending entry for later.
        assertEquals(session, prefs.getString("pending_logout_session", null));

        String other = register("device-out2", "lida", "pw12345").getString("session");
        // Only the session key changes and the pending installation is still "inst", so after
        // success completeLogout finds both matching and removes them.
        prefs.edit().putString("pending_logout_session", other).commit();
        assertEquals(WorkInfo.State.SUCCEEDED, logout(Data.EMPTY).getState());
        assertNull(prefs.getString("pending_logout_session", null));

        prefs.edit().putString("pending_logout_session", other).putString("pending_logout_installation", "inst").commit();
        // A 502 from every host makes the worker retry.
        answering(502, "{}");
        assertEquals(WorkInfo.State.ENQUEUED, logout(Data.EMPTY).getState());
    }

    @Test
    public void purchaseIsDeliveredOnceItIsPaid() throws Exception {
        String session = register("device-buy", "mila", "pw12345").getString("session");
        SessionManager.saveSession(app, session);
        assertEquals(WorkInfo.State.FAILED, purchase(session, "ck-1").getState());
        // Unpaid: saveSession cleared the expiry, and the failed run leaves it at 0.
        assertEquals(0L, SessionManager.getSessionExpiresAt(app));

        stub.markPaid("purchase-1");
        assertEquals(WorkInfo.State.SUCCEEDED, purchase(session, "ck-1").getState());
        // After payment the worker stores an expiry in the future.
        assertTrue(SessionManager.getSessionExpiresAt(app) > System.currentTimeMillis());
    }

    @Test
    public void purchaseWorkerRetriesOnlyPassingTroubles() throws Exception {
        answering(503, "{}");
        assertEquals(WorkInfo.State.FAILED, purchase(null, null).getState()); // no checkout token: no request
        assertEquals(WorkInfo.State.ENQUEUED, purchase(null, "ck-2").getState());
        // A 200 whose body reports the purchase as still processing is also treated as passing.
        answering(200, "{\"googlePlayPurchase\":\"no\",\"error_code\":\"PURCHASE_PROCESSING\"}");
        assertEquals(WorkInfo.State.ENQUEUED, purchase(null, "ck-2").getState());
    }

    @Test
    public void fileProviderServesTheAppsFiles() throws Exception {
        File file = new File(app.getFilesDir(), "receipt.txt");
        Files.write(file.toPath(), "чек".getBytes(StandardCharsets.UTF_8));
        // The authority has to match the provider's declared one, or getUriForFile throws
        // IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(app, "com.daldelor.ru.fileprovider", file);
        assertEquals("content", uri.getScheme());
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertEquals("чек", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private WorkInfo logout(Data input) throws Exception {
        return run(new OneTimeWorkRequest.Builder(SessionLogoutWorker.class).setInputData(input).build());
    }

    private WorkInfo purchase(String session, String checkout) throws Exception {
        // putString accepts null, so purchase(null, null) gives the worker no session and no
        // checkout token.
        Data input = new Data.Builder().putString("billing_purchase_token", "purchase-1")
                .putString("billing_account_hash", "acc-hash").putString("billing_session_token", session)
                .putString("billing_checkout_token", checkout).putStringArray("billing_product_ids", new String[]{"coins_100"})
                .putLong("billing_purchase_time", 1700000000000L).putInt("billing_quantity", 1).build();
        return run(new OneTimeWorkRequest.Builder(GooglePlayPurchaseSyncWorker.class).setInputData(input).build());
    }
}
