package unnamed;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Protects a screen that shows codes: no screenshots or recordings of its window, and no touches
 * while another window covers it.
 */
public final class ScreenGuard {

    private ScreenGuard() {
    }

    public static void attach(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    public static void ready(Activity activity) {
        activity.findViewById(android.R.id.content).setFilterTouchesWhenObscured(true);
    }
}
