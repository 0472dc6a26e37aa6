package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * Keeps the API session in the "foiz_app_session_v2" preferences: its token, its expiry (epoch
 * ms, 0 when unknown), the installation id and a logout still to be confirmed by the API.
 */
public final class SessionManager {

    private static final String PREFS_NAME = "foiz_app_session_v2";
    private static final String KEY_SESSION_TOKEN = "session_token";
    private static final String KEY_SESSION_EXPIRES_AT = "session_expires_at";
    private static final String KEY_INSTALLATION_ID = "installation_id";
    // SessionLogoutWorker reads these two keys itself.
    private static final String KEY_PENDING_LOGOUT_SESSION = "pending_logout_session";
    private static final String KEY_PENDING_LOGOUT_INSTALLATION = "pending_logout_installation";

    /**
     * Screens destroyed while a request of theirs was running; their replies are dropped.
     */
    private static final Set<Activity> UNBOUND = Collections.newSetFromMap(new WeakHashMap<>());

    private SessionManager() {
    }

    public static void saveSession(Context context, String session) {
        prefs(context).edit().putString(KEY_SESSION_TOKEN, session).remove(KEY_SESSION_EXPIRES_AT).apply();
    }

    public static String getSessionToken(Context context) {
        return prefs(context).getString(KEY_SESSION_TOKEN, null);
    }

    public static long getSessionExpiresAt(Context context) {
        return prefs(context).getLong(KEY_SESSION_EXPIRES_AT, 0L);
    }

    public static void setSessionExpiresAt(Context context, long expiresAt) {
        prefs(context).edit().putLong(KEY_SESSION_EXPIRES_AT, expiresAt).apply();
    }

    /**
     * Made once and kept until the app's data is cleared.
     */
    public static synchronized String getInstallationId(Context context) {
        SharedPreferences prefs = prefs(context);
        String installation = prefs.getString(KEY_INSTALLATION_ID, null);
        if (TextUtils.isEmpty(installation)) {
            installation = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_INSTALLATION_ID, installation).commit();
        }
        return installation;
    }

    /**
     * A stored session counts until its known expiry has passed.
     */
    public static boolean isLoggedIn(Context context) {
        long expiresAt = getSessionExpiresAt(context);
        return !TextUtils.isEmpty(getSessionToken(context))
                && (expiresAt == 0L || expiresAt > System.currentTimeMillis());
    }

    public static void clearSession(Context context) {
        prefs(context).edit().remove(KEY_SESSION_TOKEN).remove(KEY_SESSION_EXPIRES_AT).apply();
    }

    /**
     * Forgets the pending logout once the API confirmed it; a different pending logout stays.
     */
    public static synchronized void completeLogout(Context context, String installation, String session) {
        SharedPreferences prefs = prefs(context);
        if (TextUtils.equals(session, prefs.getString(KEY_PENDING_LOGOUT_SESSION, null))
                && TextUtils.equals(installation, prefs.getString(KEY_PENDING_LOGOUT_INSTALLATION, null))) {
            prefs.edit().remove(KEY_PENDING_LOGOUT_SESSION).remove(KEY_PENDING_LOGOUT_INSTALLATION).apply();
        }
    }

    /**
     * Called from a screen's onDestroy: no reply of a request it started reaches it afterwards.
     */
    public static synchronized void unbind(Activity activity) {
        UNBOUND.add(activity);
    }

    public static synchronized boolean isBound(Activity activity) {
        return !UNBOUND.contains(activity);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
