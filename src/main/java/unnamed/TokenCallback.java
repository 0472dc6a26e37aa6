package unnamed;

/**
 * Receives the push token asked for through FirebaseTokenManager.getToken; the token may be null.
 */
public interface TokenCallback {
    void onToken(String token);
}
