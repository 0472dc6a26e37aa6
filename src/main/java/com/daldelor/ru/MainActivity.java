/*
 * Shows the site in a WebView whose client keeps hosts ending with app_domain in place and sends
 * every other URL to BrowserAcivity in the "action_url" extra. The same extra is read in onCreate
 * and again in onNewIntent to pick the page to load, falling back to app_url_address. Once loading
 * has started, ServicesApi.getUser is asked with the current push token, and its reply decides
 * whether LoginActivity is started over this screen.
 */
package com.daldelor.ru;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.daldelor.ru.model.User;
import com.daldelor.ru.services.ServicesApi;
import com.google.firebase.iid.FirebaseInstanceId;

/**
 * The service's site in a web view. Links to other hosts open in BrowserAcivity; without an
 * authorized user the login screen opens on top.
 */
public class MainActivity extends AppCompatActivity {
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String host = Uri.parse(url).getHost();
                // Suffix test on the host; returning false lets the WebView load the page itself.
                // A URL without a host gives null and goes to BrowserAcivity.
                if (host != null && host.endsWith(getString(R.string.app_domain))) {
                    return false;
                }
                Intent intent = new Intent(MainActivity.this, BrowserAcivity.class);
                intent.putExtra("action_url", url);
                startActivity(intent);
                // true marks the load as handled, so the view keeps its current page.
                return true;
            }
        });
        String actionUrl = getIntent().getStringExtra("action_url");
        // isEmpty covers both a missing extra and an empty one.
        webView.loadUrl(TextUtils.isEmpty(actionUrl) ? getString(R.string.app_url_address) : actionUrl);

        new ServicesApi(this).getUser(FirebaseInstanceId.getInstance().getToken(), new ServicesApi.onReceivedUser() {
            public void onReceivedUser(User user) {
                // Written as "yes".equals, so a null authorize also starts LoginActivity.
                if (!"yes".equals(user.getAuthorize())) {
                    startActivity(new Intent(MainActivity.this, LoginActivity.class));
                }
            }
        });
    }

    /**
     * A notification or the splash reaches the running screen here (SINGLE_TOP).
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String actionUrl = intent.getStringExtra("action_url");
        if (!TextUtils.isEmpty(actionUrl)) {
            webView.loadUrl(actionUrl);
        }
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
