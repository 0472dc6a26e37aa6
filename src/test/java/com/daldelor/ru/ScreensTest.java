/*
 * Robolectric tests that drive each screen of the app (splash, main, login, registration, policy
 * and in-app browser) against a local API server, with time advanced by hand on the main looper.
 * Network replies arrive on Volley threads, so tests poll with waitFor until the expected view,
 * dialog or toast appears before asserting. The helpers at the end read the latest dialog's alert
 * title, count Volley's network threads, and pick spinner items with a looper pause around each
 * pick. permission() feeds a hand-made PermissionRequest to the page's chrome client and reports
 * whether it was granted or denied.
 */
package com.daldelor.ru;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.NetworkDispatcher;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.HttpsToLocal;
import unnamed.SessionManager;

public class ScreensTest extends AppTestBase {

    @Test
    public void launcherShowsTheSplashThenOpensMainAfterTwoSeconds() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The app's launcher intent must resolve to the splash activity, and the same intent is
        // reused to build it.
        assertEquals(StartActivity.class.getName(), launch.getComponent().getClassName());
        StartActivity splash = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        // setup() itself draws a few frames (about 30 ms of the clock)
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1900));
        // At this point the clock stands near 1930 ms (about 30 ms from setup plus 1900), still
        // short of two seconds, so nothing may have been started yet.
        assertNull(shadowOf(app).getNextStartedActivity());
        // Another 100 ms brings the clock to about 2030 ms, past the two-second delay, so the
        // forward to MainActivity must have run.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // a recreated splash forwards at once
        Robolectric.buildActivity(StartActivity.class, launch).setup(new Bundle());
        // Passing a saved-state Bundle makes this a recreated activity, and the start of
        // MainActivity is asserted without idling the looper at all.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mainShowsTheSiteRoutesLinksAndAsksForLogin() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView web = controller.get().findViewById(R.id.webView);
        // On launch the main WebView loads the site root, and since this test sets up no session,
        // the login screen is started right after.
        assertEquals("https://app.example", shadowOf(web).getLastLoadedUrl());
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

        // A new intent to the running activity swaps the page: its action_url is loaded into the
        // same WebView.
        controller.newIntent(new Intent().putExtra("action_url", "https://app.example/msg/7"));
        assertEquals("https://app.example/msg/7", shadowOf(web).getLastLoadedUrl());

        // Links on the app's own host stay in the WebView (false means not overridden); other
        // hosts are handed to BrowserAcivity with the URL in action_url.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://app.example/news"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://other.example/page"));
        Intent browser = nextStarted();
        assertEquals(BrowserAcivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("https://other.example/page", browser.getStringExtra("action_url"));
    }

    @Test
    public void loginKeepsTheSessionAndOpensMain() throws Exception {
        giveDeviceToken("device-login");
        // The account is registered under a different push token, so only the login itself ties a
        // session to device-login.
        register("device-other", "anna", "secret1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.auth_login)).setText("anna");
        ((EditText) login.findViewById(R.id.auth_password)).setText("secret1");
        login.findViewById(R.id.auth_submit).performClick();
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // After login, MainActivity is opened on the site root, passed as action_url.
        assertEquals("https://app.example", main.getStringExtra("action_url"));
        assertTrue(SessionManager.isLoggedIn(app));
    }

    @Test
    public void loginRefusalAndButtons() throws Exception {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        ((EditText) login.findViewById(R.id.auth_login)).setText("nobody");
        // Only the login is filled, so the password goes out empty and the server answers with its
        // refusal, which is shown as the alert's title.
        login.findViewById(R.id.auth_submit).performClick();
        waitFor(() -> alertTitle() != null);
        assertEquals("Неверный логин или пароль", alertTitle());
        assertFalse(SessionManager.isLoggedIn(app));
        // a second try reuses the request threads of the first
        long threads = volleyThreads();
        android.app.Dialog refusal = ShadowDialog.getLatestDialog();
        login.findViewById(R.id.auth_submit).performClick();
        // Waiting for a dialog other than the first refusal ensures the second reply has come back
        // before the thread count is compared.
        waitFor(() -> ShadowDialog.getLatestDialog() != refusal && ShadowDialog.getLatestDialog().isShowing()
                && alertTitle() != null);
        // An equal count means the second request ran on the dispatchers already started, not on a
        // new request queue.
        assertEquals(threads, volleyThreads());

        login.findViewById(R.id.auth_recovery).performClick();
        // Password recovery opens the site's recovery page, and the URL is checked through the
        // started intent's action_url.
        assertEquals("https://app.example/pass.php?who", nextStarted().getStringExtra("action_url"));
        login.findViewById(R.id.auth_registration).performClick();
        assertEquals(RegistrationActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The toolbar's home item closes the login screen.
        shadowOf(login).clickMenuItem(android.R.id.home);
        assertTrue(login.isFinishing());
    }

    @Test
    public void registrationFillsTheChainedListsAndRegisters() throws Exception {
        giveDeviceToken("device-reg");
        RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        Spinner country = reg.findViewById(R.id.inputCountry);
        Spinner region = reg.findViewById(R.id.inputRegion);
        Spinner city = reg.findViewById(R.id.inputCity);
        // Four entries are the prompt at position 0 plus the three countries the server lists; the
        // count is taken only after the list has loaded.
        waitFor(() -> country.getCount() == 4);
        // The thread count is taken once the first list has loaded and compared after the region
        // and city lists, so the chained requests must share one queue.
        long threads = volleyThreads();
        assertEquals("Выберите страну", country.getItemAtPosition(0));
        assertEquals("Россия", country.getItemAtPosition(1));
        select(country, 1);
        // Choosing a country loads its regions (prompt plus two) and only then shows the region
        // list.
        waitFor(() -> region.getCount() == 3 && region.getVisibility() == View.VISIBLE);
        assertEquals("Московская область", region.getItemAtPosition(1));
        select(region, 1);
        waitFor(() -> city.getCount() == 4 && city.getVisibility() == View.VISIBLE);
        assertEquals(threads, volleyThreads());
        select(city, 1);
        ImageView captcha = reg.findViewById(R.id.captchaImage);
        // The captcha picture is fetched after a city is chosen; the test waits until the
        // ImageView holds a drawable.
        waitFor(() -> captcha.getDrawable() != null);

        ((EditText) reg.findViewById(R.id.inputLogin)).setText("boris");
        ((EditText) reg.findViewById(R.id.inputEmail)).setText("boris@mail.example");
        ((EditText) reg.findViewById(R.id.inputPassword)).setText("pw12345");
        ((EditText) reg.findViewById(R.id.inputConfirm)).setText("pw12345");
        ((EditText) reg.findViewById(R.id.dateDay)).setText("7");
        // Position 3 of the month spinner is picked after the prompt-style layout pause in select.
        select(reg.findViewById(R.id.dateMonth), 3);
        ((EditText) reg.findViewById(R.id.dateYear)).setText("1990");
        ((EditText) reg.findViewById(R.id.inputCaptcha)).setText(stub.captchaShown("device-reg"));
        reg.findViewById(R.id.registrationSubmit).performClick();
        // A successful registration opens MainActivity.
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void registrationRulesAndButtons() throws Exception {
        RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        Spinner country = reg.findViewById(R.id.inputCountry);
        waitFor(() -> country.getCount() == 4);
        reg.findViewById(R.id.registrationSubmit).performClick();
        // Submitting the form with nothing filled ends in this toast.
        waitFor(() -> "Заполните все поля".equals(ShadowToast.getTextOfLatestToast()));

        // the date picker writes dd-MM-yyyy, its month counted from 0
        reg.findViewById(R.id.birthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 2 counted from 0 is March, so the field reads 05-03-2011, with the day padded to
        // two digits and the month shifted by one.
        picker.updateDate(2011, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("05-03-2011", ((EditText) reg.findViewById(R.id.birthday)).getText().toString());

        // clearing leaves each list with its prompt only
        reg.findViewById(R.id.clearAll).performClick();
        // After clearing, only the prompt row is left in the country and region lists.
        assertEquals(1, country.getCount());
        assertEquals("Выберите страну", country.getItemAtPosition(0));
        assertEquals(1, ((Spinner) reg.findViewById(R.id.inputRegion)).getCount());

        reg.findViewById(R.id.policyUses).performClick();
        Intent policy = nextStarted();
        assertEquals(PolicyAccept.class.getName(), policy.getComponent().getClassName());
        // The policy link opens PolicyAccept on the agreement page, passed as action_url.
        assertEquals("https://app.example/pages/sogl.php", policy.getStringExtra("action_url"));
        reg.findViewById(R.id.closeActivity).performClick();
        // The close button finishes the registration screen.
        assertTrue(reg.isFinishing());
    }

    @Test
    public void brokenRepliesAndNoServerAreReported() throws Exception {
        // Port 1 on localhost has no server, so the country request fails to connect and the list
        // keeps only its prompt.
        HttpsToLocal.redirectTo("127.0.0.1:1");
        RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        waitFor(() -> "Ошибка связи с сервером, попробуйте позже".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, ((Spinner) reg.findViewById(R.id.inputCountry)).getCount());

        // With a 200 reply that carries only an errorMessage, registration shows that message as a
        // toast and must close its progress dialog.
        answering(200, "{\"errorMessage\":\"Технические работы\"}");
        reg.findViewById(R.id.registrationSubmit).performClick();
        waitFor(() -> "Технические работы".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.auth_submit).performClick();
        waitFor(() -> alertTitle() != null);
        // The login screen shows the same server message as its alert title.
        assertEquals("Технические работы", alertTitle());
    }

    @Test
    public void policyShowsThePolicyPage() {
        PolicyAccept policy = Robolectric.buildActivity(PolicyAccept.class).setup().get();
        // The policy screen loads the agreement page from the API host into its WebView.
        assertEquals("https://app.example/api/soglas.html",
                shadowOf((WebView) policy.findViewById(R.id.policy)).getLastLoadedUrl());
    }

    @Test
    public void browserKeepsOtherSitesAndSendsAppLinksToMain() throws Exception {
        BrowserAcivity browser = Robolectric.buildActivity(BrowserAcivity.class,
                new Intent().putExtra("action_url", "https://other.example/a")).setup().get();
        WebView web = browser.findViewById(R.id.webView);
        assertEquals("https://other.example/a", shadowOf(web).getLastLoadedUrl());
        // Inside the browser, pages on other hosts are kept and not overridden.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://other.example/b"));

        // pulling to refresh reloads the page
        SwipeRefreshLayout swipe = browser.findViewById(R.id.swipeRefresh);
        // SwipeRefreshLayout offers no getter for its refresh listener, so reflection reads the
        // private mListener to fire onRefresh as a pull would.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The entry is pushed into history first, so that after the refresh page b is the last
        // loaded URL and the spinner is still refreshing.
        shadowOf(web).pushEntryToHistory("https://other.example/b");
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertEquals("https://other.example/b", shadowOf(web).getLastLoadedUrl());
        assertTrue(swipe.isRefreshing());

        // the progress bar follows loading
        ProgressBar progress = browser.findViewById(R.id.progressBar1);
        // At 40 percent the bar shows with that value, and at 100 it is hidden.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40, progress.getProgress());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, progress.getVisibility());

        // back goes back through the history first
        shadowOf(web).setCanGoBack(true);
        // While the WebView can go back, back steps through its history once and keeps the
        // activity open.
        browser.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(browser.isFinishing());

        // An app-host link opens MainActivity with that URL and finishes the browser.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://app.example/news"));
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("https://app.example/news", main.getStringExtra("action_url"));
        assertTrue(browser.isFinishing());
    }

    @Test
    public void browserGrantsPagePermissionsToTheAppsHostOnly() {
        BrowserAcivity browser = Robolectric.buildActivity(BrowserAcivity.class).setup().get();
        WebView web = browser.findViewById(R.id.webView);
        // Without an action_url extra the browser opens the site root.
        assertEquals("https://app.example", shadowOf(web).getLastLoadedUrl());
        // The app's host and its subdomains are granted, while lookalikes that only contain or end
        // in the host's letters are denied, so the match follows the host's dot boundary.
        assertEquals("granted", permission(web, "https://m.app.example"));
        assertEquals("granted", permission(web, "https://app.example"));
        assertEquals("denied", permission(web, "https://app.example.other.example"));
        assertEquals("denied", permission(web, "https://badapp.example"));
    }

    private static String permission(WebView web, String origin) {
        // A one-element array lets the anonymous request record its outcome; it stays "none" if
        // the client neither grants nor denies.
        String[] answer = {"none"};
        shadowOf(web).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(origin); }
            public String[] getResources() { return new String[]{RESOURCE_AUDIO_CAPTURE}; }
            public void grant(String[] resources) { answer[0] = "granted"; }
            public void deny() { answer[0] = "denied"; }
        });
        return answer[0];
    }

    /** The title of the latest dialog when it is an alert, else null. */
    private static String alertTitle() {
        // The title view is looked up by AppCompat's alertTitle id, so the latest dialog yields
        // null when it has no such view.
        TextView title = ShadowDialog.getLatestDialog() == null ? null
                : ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        return title == null ? null : title.getText().toString();
    }

    /** Volley's network threads running in this process. */
    private static long volleyThreads() {
        // A Volley request queue starts its own NetworkDispatcher threads, so this process-wide
        // count changes only when a new queue is started.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    /** Lays out the list's new items first (a frame), then picks one as a user would. */
    private static void select(Spinner spinner, int position) {
        // The first pause lets the adapter's new items be laid out; the second lets the selection
        // callback run and send its request.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        spinner.setSelection(position);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
