/*
 * Shows a fixed policy page in a WebView with default settings; back simply finishes the activity.
 */
package com.daldelor.ru;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class PolicyAccept extends AppCompatActivity {
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_policy_accept);
        ((WebView) findViewById(R.id.policy)).loadUrl("https://app.example/api/soglas.html");
    }

    public void onBackPressed() {
        finish();
    }
}
