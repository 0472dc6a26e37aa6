/*
 * Reads and removes one boolean kept in its own private preferences file. An absent key reads as
 * false, so reset makes isBlocked false. prefs goes through the application context, so any
 * Context reaches the same file.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the flag that stops background sync on a blocked device.
 */
public final class DeviceGuard {

    private static final String PREFS_NAME = "foiz_device_guard";
    private static final String KEY_BLOCKED = "device_blocked";

    private DeviceGuard() {
    }

    public static boolean isBlocked(Context context) {
        return prefs(context).getBoolean(KEY_BLOCKED, false);
    }

    public static void reset(Context context) {
        prefs(context).edit().remove(KEY_BLOCKED).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
