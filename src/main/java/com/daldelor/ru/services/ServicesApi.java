/*
 * Sends the user lookup to the backend and holds two helpers that ServicesCountry and
 * ServicesLogin also call: the process-wide Volley queue and the rule for the message of a failed
 * reply. getUser posts the token as JSON, copies the reply's fields into a User and passes it to
 * the onReceivedUser callback.
 */
package com.daldelor.ru.services;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.daldelor.ru.R;
import com.daldelor.ru.model.User;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ServicesApi {
    /**
     * Used here only to reach the shared queue, which takes the application context from it.
     */
    Context context;
    /**
     * Every request posts to this one endpoint, and the "method" parameter chooses the operation.
     */
    private String BASE_API_URL = "https://app-backend.example/api/";
    /**
     * Built lazily by sharedQueue(Context) and then kept for the life of the process.
     */
    private static RequestQueue sharedQueue;

    public ServicesApi(Context mContext){
        this.context = mContext;
    }

    public void getUser(String token, final onReceivedUser onReceivedUser){
        Map<String, String> mParams = new HashMap<>();
        mParams.put("method", "");
        mParams.put("token", token);

        JSONObject requesParams = new JSONObject(mParams);

        JsonObjectRequest postRequest = new JsonObjectRequest(
                Request.Method.POST,
                BASE_API_URL,
                requesParams,

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        // getString throws when a key is missing, so onReceivedUser is called only
                        // with a User whose seven fields are all filled.
                        try {
                            User user = new User();
                            user.setId(jsonObject.getString("id"));
                            user.setSession(jsonObject.getString("session"));
                            user.setAvatar(jsonObject.getString("avatar"));
                            user.setNick(jsonObject.getString("nick"));
                            user.setDescription(jsonObject.getString("description"));
                            user.setAuthorize(jsonObject.getString("authorize"));
                            user.setVersion(jsonObject.getString("version"));

                            onReceivedUser.onReceivedUser(user);

                        } catch (JSONException e) {
                            // FIXME create handling
                            e.printStackTrace();
                        }
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // FIXME create handling
                    }
                }
        );

        // 20000 ms timeout and one retry. Volley grows the timeout by the multiplier, so the retry
        // waits 20000 + 20000 × 1.0 = 40000 ms.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 1,1.0f));
        // One queue serves every call.
        RequestQueue requestQueue = sharedQueue(context);
        requestQueue.add(postRequest);
    }

    /**
     * The app's one request queue, shared by the service classes, so its dispatcher threads are
     * started once for the process.
     */
    static synchronized RequestQueue sharedQueue(Context context) {
        // Being synchronized, two first calls at the same time still build only one queue. Using
        // the application context keeps the queue from holding on to an activity.
        if (sharedQueue == null) {
            sharedQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return sharedQueue;
    }

    /**
     * The message for a failed call: the reply's errorMessage, or a general one when there is no
     * reply or it has none.
     */
    static String errorMessage(Context context, JSONObject reply) {
        // optString returns "" for a missing key, so a missing or empty errorMessage and a null
        // reply all end in the app_server_error string.
        String errorMessage = reply == null ? "" : reply.optString("errorMessage");
        return errorMessage.isEmpty() ? context.getString(R.string.app_server_error) : errorMessage;
    }

    public interface onReceivedUser{
        public void onReceivedUser(User user);
    }

}
