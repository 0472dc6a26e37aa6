/*
 * Sets up each Robolectric test with the application and a freshly booted API stub, and provides
 * helpers that drive asynchronous work to an end. waitFor idles the main looper and sleeps 5 ms
 * per round for up to 2000 rounds (about 10 s of sleep) before failing; nextStarted and run wait
 * through it. register gets a captcha for a push token and registers through ApiRequest. answering
 * points the app's hosts at a local HttpServer with one fixed reply, and stop shuts both servers
 * down after each test.
 */
package com.daldelor.ru;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.google.firebase.iid.FirebaseInstanceId;
import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ApiStub;
import standin.AppHost;
import standin.HttpsToLocal;
import unnamed.ApiRequest;

/** Starts the app's process as its host does, with a fresh API stand-in, for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected ApiStub stub;
    private HttpServer answering;

    @Before
    public void boot() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Tests later ask the stub for the captchas it showed, the codes it mailed and which
        // purchases are paid.
        stub = AppHost.boot();
    }

    @After
    public void stop() {
        stub.stop();
        // Null unless the test called answering.
        if (answering != null) answering.stop(0);
    }

    /** Idles the main looper, where Volley, AsyncTask and WorkManager deliver, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2000; i++) {
            if (condition.getAsBoolean()) return;
            shadowOf(getMainLooper()).idle();
            // The sleep gives background threads time to post their replies before the next idle.
            Thread.sleep(5);
        }
        fail("timed out");
    }

    protected Intent nextStarted() throws InterruptedException {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each call yields the next
        // start; the array carries the value out of the lambda.
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Gives the device its push token where firebase-iid keeps it. */
    protected void giveDeviceToken(String token) throws Exception {
        FirebaseInstanceId.getInstance();
        app.getSharedPreferences("com.google.android.gms.appid", 0).edit().putString("|T|123456789012|*",
                new JSONObject().put("token", token).put("appVersion", "22")
                        .put("timestamp", System.currentTimeMillis()).toString()).commit();
    }

    /** Registers a user with the captcha the stand-in shows to that push token. */
    protected JSONObject register(String token, String login, String password) throws Exception {
        // Fetching the captcha page with the token in X-APPLICATION-SESSION makes the stub show a
        // captcha to that token, which captchaShown returns below.
        HttpURLConnection captcha = (HttpURLConnection) new URL("https://app.example/api/captcha.php").openConnection();
        captcha.setRequestProperty("X-APPLICATION-SESSION", token);
        // Only the request matters; the page is opened and closed unread.
        captcha.getInputStream().close();
        JSONObject data = new JSONObject().put("login", login).put("email", login + "@mail.example")
                .put("password", password).put("confirm", password).put("country", "Россия")
                .put("region", "Московская область").put("city", "Москва").put("pol", "1")
                .put("captcha", stub.captchaShown(token)).put("birthday", "05-03-1990");
        // Cast to JSONObject because tests read session and registration_token from this reply.
        return (JSONObject) ApiRequest.send(app, new JSONObject().put("method", "registration")
                .put("token", token).put("data", data)).body;
    }

    /** Points the app's hosts at a server that gives every request this reply. */
    protected void answering(int status, String body) throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress when
        // redirecting.
        answering = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        answering.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count rather than the character count, so non-ASCII
            // bodies are sent whole.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        answering.start();
        HttpsToLocal.redirectTo("127.0.0.1:" + answering.getAddress().getPort());
    }

    /** Runs a worker through WorkManager until it ends or is put back for a retry. */
    protected WorkInfo run(WorkRequest request) throws Exception {
        WorkManager work = WorkManager.getInstance(app);
        work.enqueue(request);
        AtomicReference<WorkInfo> info = new AtomicReference<>();
        waitFor(() -> {
            try {
                info.set(work.getWorkInfoById(request.getId()).get());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // Finished covers SUCCEEDED, FAILED and CANCELLED. A worker that asked for a retry is
            // ENQUEUED again with a run attempt count above 0, which also ends the wait, so the
            // returned state may be ENQUEUED.
            return info.get() != null && (info.get().getState().isFinished() || info.get().getRunAttemptCount() > 0
                    && info.get().getState() == WorkInfo.State.ENQUEUED);
        });
        return info.get();
    }
}
