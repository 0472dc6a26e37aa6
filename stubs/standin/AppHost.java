package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's host here, in place of a device: Robolectric starts the manifest's launcher activity
 * with the API stand-in running, follows the screens it opens and prints each one with the address
 * its web view loads. Run it with: mvn -q test -Dtest=AppHost
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    /** What Android does when the app's process starts, with the stand-in in place of the API. */
    public static ApiStub boot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FirebaseApp.clearInstancesForTest();
        FirebaseInstanceId.clearInstancesForTest();
        ApiStub stub = ApiStub.start();
        WorkManagerImpl.setDelegate(null); // the last run's WorkManager would make the manifest's initializer fail
        ManifestProviders.install(app);
        TestWork.init(app);
        return stub;
    }

    @Test
    public void run() throws Exception {
        ApiStub stub = boot();
        Application app = RuntimeEnvironment.getApplication();
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (next != null) {
            Activity screen = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            WebView web = findWebView(screen.getWindow().getDecorView());
            next = null;
            for (int i = 0; i < 100 && next == null; i++) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                Thread.sleep(20);
                next = shadowOf(app).getNextStartedActivity();
            }
            String url = web == null ? null : shadowOf(web).getLastLoadedUrl();
            System.out.println("screen: " + screen.getClass().getSimpleName() + (url == null ? "" : " loads " + url));
        }
        stub.stop();
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView web = findWebView(((ViewGroup) view).getChildAt(i));
            if (web != null) {
                return web;
            }
        }
        return null;
    }
}
