/*
 * Passes send straight to ApiRequest.send, so it blocks the caller and throws the same
 * IOException.
 */
package unnamed;

import android.content.Context;

import java.io.IOException;

import org.json.JSONObject;

/**
 * The billing worker's name for ApiRequest.
 */
public final class BillingApi {

    private BillingApi() {
    }

    public static ApiResponse send(Context context, JSONObject payload) throws IOException {
        return ApiRequest.send(context, payload);
    }
}
