/*
 * Splash screen that reads the Firebase messaging token, logs only whether one exists, and then
 * opens MainActivity through goToActivity. On a first launch it waits 2000 ms before doing so,
 * using a callback posted to a Handler.
 */
package com.daldelor.ru;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.iid.FirebaseInstanceId;

public class StartActivity extends AppCompatActivity {

    private String NotificationToken;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        NotificationToken = FirebaseInstanceId.getInstance().getToken();
        try {
            // the token itself is not written to the log
            Log.d("NotificationToken", NotificationToken != null ? "token received" : "no token");
        } catch (Exception e) {
            Log.d("NotificationToken", e.getMessage());
        }

        if (savedInstanceState == null) {
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    goToActivity();
                }
            }, 2000);
        } else {
            goToActivity();
        }
    }

    /**
     * Leaving or rotating during the delay drops the pending forward; a recreated splash forwards
     * at once.
     */
    @Override
    protected void onDestroy() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    public void goToActivity(){

        // NextActivity
        Intent authMain = new Intent(this, MainActivity.class);
        // CLEAR_TOP together with SINGLE_TOP reuses a MainActivity already in the task instead of
        // stacking a second one, and finish removes the splash from the back stack.
        authMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(authMain);
        finish();
    }

}
