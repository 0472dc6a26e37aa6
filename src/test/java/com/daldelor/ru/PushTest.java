/*
 * Covers the push path inside the app process. Data messages reach
 * MyFirebaseInstanceIDService.onMessageReceived and become notifications. A new token goes through
 * onNewToken into FirebaseTokenManager and, when a session is logged in, on to the API.
 * PushTokenSyncWorker is run against the stub and against fixed replies. The last test pins
 * FirebaseTokenManager's rules for the cached token, the last synced token, the sync time and the
 * automatic-sync switch.
 */
package com.daldelor.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.daldelor.ru.services.FirebaseTokenManager;
import com.daldelor.ru.services.MyFirebaseInstanceIDService;
import com.daldelor.ru.services.PushTokenSyncWorker;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import unnamed.SessionManager;

public class PushTest extends AppTestBase {

    @Test
    public void dataMessageBecomesANotificationThatOpensMain() throws Exception {
        // Messages are shown only once the device has a push token, as the next test checks.
        giveDeviceToken("device-push");
        RemoteMessage message = new RemoteMessage.Builder("123456789012@fcm.googleapis.com")
                .addData("title", "Новое сообщение").addData("message", "Привет")
                .addData("icon", "https://app.example/api/captcha.php").addData("url_action", "https://app.example/msg/7")
                .addData("from_id", "12").addData("request_code", "5").build();
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onMessageReceived(message);

        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(125 * 11);
        assertEquals("Новое сообщение", shadowOf(notification).getContentTitle().toString());
        assertEquals("Привет", shadowOf(notification).getContentText().toString());
        // The saved intent opens MainActivity with url_action passed as action_url, which
        // MainActivity loads in onCreate or, when it is already running, in onNewIntent.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("https://app.example/msg/7", open.getStringExtra("action_url"));
    }

    @Test
    public void messagesAfterATokenFailureOrWithoutIdsStillNotify() throws Exception {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        MyFirebaseInstanceIDService service = Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get();
        RemoteMessage numbered = new RemoteMessage.Builder("123456789012@fcm.googleapis.com")
                .addData("title", "Заказ").addData("message", "Готов").addData("from_id", "3").addData("request_code", "1").build();
        // no push token yet: the message is dropped
        service.onMessageReceived(numbered);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        giveDeviceToken("device-later");
        // The same message, sent again once a token exists, is now shown.
        service.onMessageReceived(numbered);
        assertEquals("Готов", shadowOf(shadowOf(manager).getNotification(31 * 11)).getContentText().toString());
        service.onMessageReceived(new RemoteMessage.Builder("123456789012@fcm.googleapis.com")
                .addData("title", "Новости").addData("message", "Без номера").build());
        // A message without from_id or request_code is shown as well, so two notifications exist.
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void newTokenIsCachedAndSyncedForALoggedInSession() throws Exception {
        MyFirebaseInstanceIDService service = Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get();
        service.onNewToken("fcm-early");
        assertEquals("fcm-early", FirebaseTokenManager.getCachedToken(app));
        // Without a logged-in session the token is only cached, and no immediate sync is enqueued.
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("push_token_sync_now").get().isEmpty());

        SessionManager.saveSession(app, register("device-sync", "vera", "pw12345").getString("session"));
        service.onNewToken("fcm-new");
        // shouldSync turns false for a token once it has been marked synced, which signals that
        // the sync finished.
        waitFor(() -> !FirebaseTokenManager.shouldSync(app, "fcm-new"));
        // By then a session expiry in the future has been stored.
        assertTrue(SessionManager.getSessionExpiresAt(app) > System.currentTimeMillis());
        // The daily schedule exists once under its unique name.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("push_token_sync_periodic").get().size());
        // the stand-in now knows the session's user by the new token
        JSONObject user = (JSONObject) unnamed.ApiRequest.send(app,
                new JSONObject().put("method", "").put("token", "fcm-new")).body;
        // The user looked up by the new token is authorized.
        assertEquals("yes", user.getString("authorize"));
    }

    @Test
    public void syncWorkerActsOnTheApisReply() throws Exception {
        FirebaseTokenManager.saveToken(app, "fcm-1");
        SessionManager.saveSession(app, "unknown-session");
        FirebaseTokenManager.enableAutomaticSync(app);
        assertEquals(WorkInfo.State.SUCCEEDED, run(OneTimeWorkRequest.from(PushTokenSyncWorker.class)).getState());
        // With an unknown session the run still succeeds, but it clears the session and switches
        // automatic sync off.
        assertFalse(SessionManager.isLoggedIn(app));
        assertFalse(FirebaseTokenManager.isAutomaticSyncEnabled(app));

        SessionManager.saveSession(app, "session-2");
        answering(503, "{}");
        WorkInfo retried = run(OneTimeWorkRequest.from(PushTokenSyncWorker.class));
        // A 503 makes the worker ask for a retry.
        assertEquals(WorkInfo.State.ENQUEUED, retried.getState());
        answering(403, "{\"error_code\":\"FORBIDDEN\"}");
        assertEquals(WorkInfo.State.FAILED, run(OneTimeWorkRequest.from(PushTokenSyncWorker.class)).getState());
        // A 403 fails the run but leaves the session logged in.
        assertTrue(SessionManager.isLoggedIn(app));
    }

    @Test
    public void tokenBookkeepingRules() throws Exception {
        String[] answered = {"none"};
        FirebaseTokenManager.saveToken(app, "A");
        // no push server here: getToken answers with the cached token
        FirebaseTokenManager.getToken(app, token -> answered[0] = token);
        // getToken answers through the callback, possibly later, so the test waits for the answer.
        waitFor(() -> "A".equals(answered[0]));

        FirebaseTokenManager.saveToken(app, "B");
        FirebaseTokenManager.saveToken(app, "C");
        assertEquals("C", FirebaseTokenManager.getCachedToken(app));
        // After B and C were saved on top of A, the legacy token is still A and not the fallback.
        assertEquals("A", FirebaseTokenManager.getLegacyMigrationToken(app, "fresh"));
        assertTrue(FirebaseTokenManager.shouldSync(app, "C"));

        // Marking the current token succeeds and makes it the synced one, so the legacy token
        // becomes C.
        assertTrue(FirebaseTokenManager.markTokenSynced(app, "C"));
        assertFalse(FirebaseTokenManager.shouldSync(app, "C"));
        assertEquals("C", FirebaseTokenManager.getLegacyMigrationToken(app, "fresh"));
        // synced a week ago: due again
        app.getSharedPreferences("foiz_firebase_token", 0).edit()
                .putLong("last_fcm_sync_time", System.currentTimeMillis() - 7L * 24 * 3600 * 1000).commit();
        assertTrue(FirebaseTokenManager.shouldSync(app, "C"));

        // a newer token stored while C was being sent: C is not the current one
        FirebaseTokenManager.saveToken(app, "D");
        // Marking fails for a token that is no longer the cached one, and the synced token stays
        // C.
        assertFalse(FirebaseTokenManager.markTokenSynced(app, "C"));
        assertEquals("C", FirebaseTokenManager.getLegacyMigrationToken(app, "fresh"));
        assertTrue(FirebaseTokenManager.shouldSync(app, "D"));

        FirebaseTokenManager.disableAutomaticSync(app);
        assertFalse(FirebaseTokenManager.shouldSync(app, "D"));
        // With automatic sync off nothing is due, and the legacy lookup returns the fallback.
        assertEquals("fresh", FirebaseTokenManager.getLegacyMigrationToken(app, "fresh"));
        FirebaseTokenManager.enableAutomaticSync(app);
        assertTrue(FirebaseTokenManager.shouldSync(app, "D"));

        // A fresh-install reset clears the cached token and leaves automatic sync off.
        FirebaseTokenManager.resetForFreshInstall(app);
        assertNull(FirebaseTokenManager.getCachedToken(app));
        assertFalse(FirebaseTokenManager.isAutomaticSyncEnabled(app));
    }
}
