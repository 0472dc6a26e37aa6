/*
 * Shows the email verification screen for a registration token passed in the launching intent. The
 * token must be present and exactly 64 characters, or the activity closes before any view is
 * bound. Otherwise it inflates the layout, looks up the code field, both buttons and the progress
 * bar, and gives each button an ActionClickListener carrying its action code. ScreenGuard.attach
 * runs before super.onCreate and ScreenGuard.ready runs last, after the UI is set up, while
 * onDestroy unbinds SessionManager before the superclass teardown.
 */
package com.daldelor.ru;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import unnamed.ActionClickListener;
import unnamed.ApiClient;
import unnamed.ScreenGuard;
import unnamed.SessionManager;

public final class EmailVerificationActivity extends AppCompatActivity {

    public static final int ACTION_CONFIRM = 0;

    public ApiClient apiClient;
    public EditText codeInput;
    public Button confirmButton;
    public Button resendButton;
    public ProgressBar progressBar;
    public String registrationToken;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        ScreenGuard.attach(this);
        super.onCreate(savedInstanceState);
        registrationToken = getIntent().getStringExtra("registration_token");
        // A valid registration token is exactly 64 characters long.
        if (registrationToken == null || registrationToken.length() != 64) {
            // This early exit happens before setContentView, so every view field stays null on
            // this path.
            finish();
            return;
        }
        apiClient = new ApiClient(this);
        setTitle(R.string.email_verification_title);
        setContentView(R.layout.activity_email_verification);
        codeInput = findViewById(R.id.emailVerificationCode);
        confirmButton = findViewById(R.id.emailVerificationConfirm);
        resendButton = findViewById(R.id.emailVerificationResend);
        progressBar = findViewById(R.id.emailVerificationProgress);
        // Both buttons use the same listener type and differ only in the second argument:
        // ACTION_CONFIRM (0) for confirm, 1 for resend.
        confirmButton.setOnClickListener(new ActionClickListener(this, ACTION_CONFIRM));
        resendButton.setOnClickListener(new ActionClickListener(this, 1));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        ScreenGuard.ready(this);
    }

    @Override
    public final void onDestroy() {
        SessionManager.unbind(this);
        super.onDestroy();
    }

    @Override
    public final boolean onSupportNavigateUp() {
        // The Up arrow only closes this screen and returns true, so no parent activity is started.
        finish();
        return true;
    }

    /**
     * The views must already be bound, which only happens when onCreate passed the token check.
     * For example, setBusy(true) shows the progress bar and disables the code field and both
     * buttons, and setBusy(false) reverses all four.
     */
    public final void setBusy(boolean busy) {
        progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
        confirmButton.setEnabled(!busy);
        resendButton.setEnabled(!busy);
        codeInput.setEnabled(!busy);
    }
}
