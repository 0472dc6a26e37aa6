/*
 * Drives the sign-in screen. AuthFormSubmit reads the login and password fields, shows a progress
 * dialog and passes the values to ServicesLogin. Its callback hides the dialog, then either stores
 * the session and restarts MainActivity on the default address or shows the server's error
 * message. Password recovery also restarts MainActivity, on a recovery page, while registration
 * opens RegistrationActivity on top of this screen. The up button and back both just finish.
 */
package com.daldelor.ru;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.daldelor.ru.model.Auth;
import com.daldelor.ru.services.ServicesLogin;
import com.google.firebase.iid.FirebaseInstanceId;

import unnamed.SessionManager;

public class LoginActivity extends AppCompatActivity {
    private String NotificationToken;
    ProgressDialog progressDialog;
    ServicesLogin servicesLogin;
    TextView textView5;

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_login);
        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setHomeButtonEnabled(true);
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        this.progressDialog = new ProgressDialog(this);
        // Cancelable, so the user can dismiss the wait dialog with back; hideDialog then finds it
        // already closed.
        this.progressDialog.setCancelable(true);
    }

    public void AuthFormSubmit(View view) {
        final EditText login = findViewById(R.id.auth_login);
        final EditText password = findViewById(R.id.auth_password);
        this.progressDialog.setMessage(getString(R.string.auth_process_login));
        // The dialog is shown before the request starts and hidden only in the callback, so it
        // stays up for the whole round trip.
        showDialog();
        this.NotificationToken = FirebaseInstanceId.getInstance().getToken();
        this.servicesLogin = new ServicesLogin(this);
        this.servicesLogin.getAuthorization(login.getText().toString(), password.getText().toString(), new ServicesLogin.onReceivedAuth() {
            public void onReceivedAuth(Auth auth) {
                LoginActivity.this.hideDialog();
                // Only the exact string "yes" counts as success; anything else falls to the error
                // branch.
                if (auth.getAuthorize().equals("yes")) {
                    SessionManager.saveSession(LoginActivity.this, auth.getSession());
                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    // NEW_TASK with CLEAR_TASK replaces the whole task, so back from MainActivity
                    // cannot return to this login form.
                    intent.putExtra("action_url", LoginActivity.this.getString(R.string.app_url_address));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    LoginActivity.this.startActivity(intent);
                } else if (!auth.getErrorMessage().isEmpty()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this, R.style.MyDialogTheme);
                    builder.setTitle(auth.getErrorMessage());
                    builder.setNegativeButton(LoginActivity.this.getString(R.string.app_close), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
                    builder.show();
                }
            }
        });
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        finish();
        return true;
    }

    public void passRecovery(final View view) {
        // Appends the recovery path to the base address; the page opens in MainActivity through
        // its action_url extra, again in a cleared task.
        String url = getString(R.string.app_url_address) + "/pass.php?who";
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("action_url", url);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    public void goToRegistration(final View view) {
        startActivity(new Intent(this, RegistrationActivity.class));
    }

    public void closeActivity(final View view) {
        onBackPressed();
    }

    public void onBackPressed() {
        finish();
    }

    private void showDialog() {
        // The isShowing checks let showDialog and hideDialog be called repeatedly without showing
        // or dismissing twice.
        if (!this.progressDialog.isShowing()) {
            this.progressDialog.show();
        }
    }

    private void hideDialog() {
        if (this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }
}
