/*
 * Hosts an in-app WebView browser that opens the URL from the "action_url" extra, or a default
 * address from resources. One WebChromeClient and one WebViewClient share the webView, progressBar
 * and swipeRefresh fields set in onCreate. Links whose host ends with the app domain go back to
 * MainActivity in a fresh task and this activity finishes. Other links load in place, and back
 * walks the WebView history before closing.
 */
package com.daldelor.ru;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class BrowserAcivity extends AppCompatActivity {
    String currentUrl;
    ProgressBar progressBar;
    SwipeRefreshLayout swipeRefresh;
    WebView webView;
    private String openUrl;

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_browser_acivity);
        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setHomeButtonEnabled(true);
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        this.webView = findViewById(R.id.webView);
        this.progressBar = findViewById(R.id.progressBar1);
        try {
            // getStringExtra returns null when the extra is absent, so isEmpty throws and the
            // catch falls back to the default address; an empty string takes the else branch to
            // the same default.
            String actionUrl = getIntent().getStringExtra("action_url");
            if (!actionUrl.isEmpty()) {
                this.openUrl = actionUrl;
            } else {
                this.openUrl = getString(R.string.app_url_address);
            }
        } catch (Exception e) {
            this.openUrl = getString(R.string.app_url_address);
        }
        this.swipeRefresh = findViewById(R.id.swipeRefresh);
        this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                // Reloads whatever the WebView currently shows; the spinner stays on until
                // onPageFinished turns it off.
                BrowserAcivity.this.webView.loadUrl(BrowserAcivity.this.webView.getUrl());
                BrowserAcivity.this.swipeRefresh.setRefreshing(true);
            }
        });
        this.webView.setWebChromeClient(new WebChromeClient() {
            public void onPermissionRequest(PermissionRequest permissionRequest) {
                Log.d("PERMISSIONS", "onPermissionRequest: 103");
                // On API 21 and up, a request is denied unless its origin host passes isAppHost,
                // so a page from another site never reaches the grant below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Uri origin = permissionRequest.getOrigin();
                    if (origin == null || !BrowserAcivity.this.isAppHost(origin.getHost())) {
                        permissionRequest.deny();
                        return;
                    }
                }
                // Asks the user for the two audio runtime permissions with request code 0; the
                // page is then granted all resources it requested.
                ActivityCompat.requestPermissions(BrowserAcivity.this, new String[]{"android.permission.RECORD_AUDIO", "android.permission.MODIFY_AUDIO_SETTINGS"}, 0);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    permissionRequest.grant(permissionRequest.getResources());
                }
            }

            public void onProgressChanged(WebView webView, int progress) {
                // The bar reappears when a new load reports under 100 while hidden, and is hidden
                // once progress hits 100, so it shows only during loads.
                if (progress < 100 && BrowserAcivity.this.progressBar.getVisibility() == View.GONE) {
                    BrowserAcivity.this.progressBar.setVisibility(View.VISIBLE);
                }
                BrowserAcivity.this.progressBar.setProgress(progress);
                if (progress == 100) {
                    BrowserAcivity.this.progressBar.setVisibility(View.GONE);
                }
            }
        });
        this.webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView webView, String url) {
                BrowserAcivity.this.swipeRefresh.setRefreshing(false);
            }

            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Links to the app's own domain are opened in the main activity
                String host = Uri.parse(url).getHost();
                if (host != null && host.endsWith(BrowserAcivity.this.getString(R.string.app_domain))) {
                    Intent intent = new Intent(BrowserAcivity.this, MainActivity.class);
                    intent.putExtra("action_url", url);
                    // NEW_TASK plus CLEAR_TASK discards the current task, so back from
                    // MainActivity does not return here; returning true stops the WebView from
                    // loading the link itself.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    BrowserAcivity.this.startActivity(intent);
                    BrowserAcivity.this.finish();
                    return true;
                }
                BrowserAcivity.this.currentUrl = url;
                return false;
            }
        });
        // Settings are applied before the first loadUrl, so the first page already loads with
        // JavaScript, DOM storage and no cache.
        initWebView(this.webView);
        this.webView.loadUrl(this.openUrl);
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        finish();
        return true;
    }

    private void initWebView(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.clearHistory();
        webView.clearFormData();
        webView.clearCache(true);
    }

    private boolean isAppHost(String host) {
        String domain = getString(R.string.app_domain);
        // An empty domain string would make every host match the suffix test, so it is rejected
        // outright.
        if (host == null || domain.isEmpty()) {
            return false;
        }
        // A host matches if it equals the domain or ends with it preceded by a dot: with domain
        // "b.c", "b.c" and "a.b.c" pass while "ab.c" fails.
        return host.equals(domain) || host.endsWith(domain.startsWith(".") ? domain : "." + domain);
    }

    public void onBackPressed() {
        // Back steps through WebView history first and closes the activity only when there is
        // nothing left to go back to.
        if (this.webView.canGoBack()) {
            this.webView.goBack();
        } else {
            finish();
        }
    }

    public void alert(String str) {
        Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();
    }
}
