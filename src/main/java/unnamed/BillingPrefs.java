/*
 * Each method forwards to the matching SessionManager accessor, so it reads and writes the same
 * stored session. The expiry is in epoch milliseconds, with 0 meaning unknown, and installationId
 * creates and stores an id on first use.
 */
package unnamed;

import android.content.Context;

/**
 * The billing worker's names for the session state that SessionManager keeps.
 */
public final class BillingPrefs {

    private BillingPrefs() {
    }

    public static String installationId(Context context) {
        return SessionManager.getInstallationId(context);
    }

    public static String sessionToken(Context context) {
        return SessionManager.getSessionToken(context);
    }

    public static long sessionExpiresAt(Context context) {
        return SessionManager.getSessionExpiresAt(context);
    }

    public static void setSessionExpiresAt(Context context, long expiresAt) {
        SessionManager.setSessionExpiresAt(context, expiresAt);
    }
}
