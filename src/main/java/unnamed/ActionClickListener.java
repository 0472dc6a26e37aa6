/*
 * Handles one button press of the verification screen from click to reply. onClick sets the screen
 * busy, builds one callback, then sends confirmEmail with the typed code or resendEmailCode, both
 * with the screen's registrationToken. The callback clears busy, shows the reply's message or the
 * failure string, and finishes the screen only after a confirm that reports emailVerified.
 */
package unnamed;

import android.view.View;
import android.widget.Toast;

import com.daldelor.ru.EmailVerificationActivity;
import com.daldelor.ru.R;

import org.json.JSONObject;

/**
 * A button of the verification screen: ACTION_CONFIRM confirms the typed code, any other action
 * asks for a new code. The screen is busy until the API answers; a confirmed code closes it.
 */
public final class ActionClickListener implements View.OnClickListener {

    private final EmailVerificationActivity activity;
    private final int action;

    public ActionClickListener(EmailVerificationActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onClick(View view) {
        activity.setBusy(true);
        ApiClient.Callback callback = response -> {
            activity.setBusy(false);
            // A null response (API unreachable) or a non-object body leaves body null, so the
            // toast falls back to email_verification_failed and the screen stays open.
            JSONObject body = response != null && response.body instanceof JSONObject
                    ? (JSONObject) response.body : null;
            String message = body == null ? "" : body.optString("message", "");
            Toast.makeText(activity, message.isEmpty()
                    ? activity.getString(R.string.email_verification_failed) : message, Toast.LENGTH_LONG).show();
            // Case-insensitive with a default of "no": "YES" closes the screen, a missing field
            // does not.
            if (action == EmailVerificationActivity.ACTION_CONFIRM && body != null
                    && "yes".equalsIgnoreCase(body.optString("emailVerified", "no"))) {
                activity.finish();
            }
        };
        if (action == EmailVerificationActivity.ACTION_CONFIRM) {
            activity.apiClient.confirmEmail(activity.registrationToken,
                    activity.codeInput.getText().toString(), callback);
        } else {
            activity.apiClient.resendEmailCode(activity.registrationToken, callback);
        }
    }
}
