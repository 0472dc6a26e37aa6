/*
 * Posts the verification calls as JSON payloads on one background thread and delivers each
 * ApiResponse on the main thread. post builds the payload with method and registration_token, adds
 * code only when given, and calls ApiRequest.send. A JSON or I/O failure becomes a null reply, and
 * at delivery the reply is dropped if SessionManager reports the activity unbound.
 */
package unnamed;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The e-mail verification calls of a screen. Requests run off the main thread; the reply (null
 * when the API could not be reached) comes back on the main thread, unless the screen was unbound.
 */
public final class ApiClient {

    /**
     * Static and single-threaded: requests from all instances run one at a time, in submission
     * order.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private final Activity activity;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ApiClient(Activity activity) {
        this.activity = activity;
    }

    public interface Callback {
        void onReply(ApiResponse response);
    }

    public void confirmEmail(String registrationToken, String code, Callback callback) {
        post("email_verification_confirm", registrationToken, code, callback);
    }

    public void resendEmailCode(String registrationToken, Callback callback) {
        post("email_verification_resend", registrationToken, null, callback);
    }

    private void post(String method, String registrationToken, String code, Callback callback) {
        EXECUTOR.execute(() -> {
            ApiResponse response;
            try {
                JSONObject payload = new JSONObject()
                        .put("method", method)
                        .put("registration_token", registrationToken);
                if (code != null) {
                    payload.put("code", code);
                }
                response = ApiRequest.send(activity, payload);
            } catch (JSONException | java.io.IOException exception) {
                response = null;
            }
            // Effectively final copy for the lambda, since response is assigned in two branches.
            ApiResponse reply = response;
            mainHandler.post(() -> {
                // Checked at delivery, so a screen unbound while its request ran gets no callback.
                if (SessionManager.isBound(activity)) {
                    callback.onReply(reply);
                }
            });
        });
    }
}
