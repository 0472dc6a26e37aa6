/*
 * Signs users in and registers them with the backend, sending the instance token read in the
 * constructor with each request through ServicesApi's shared queue. getAuthorization posts the
 * login and password under method "auth". getRegistration posts the caller's JSON object nested
 * under "data" with method "registration". Each reply is copied into an Auth. A missing field, an
 * unreadable reply or a request error gives failure() instead, which marks the result as neither
 * authorized nor registered.
 */
package com.daldelor.ru.services;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.daldelor.ru.model.Auth;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ServicesLogin {
    /**
     * Used for the shared queue and for the text of failure messages.
     */
    Context context;
    String BASE_API_URL = "https://app-backend.example/api/";
    /**
     * Read once in the constructor and sent with both auth and registration requests.
     */
    private String NotificationToken;

    public ServicesLogin(Context mContext){
        this.context = mContext;
        NotificationToken = FirebaseInstanceId.getInstance().getToken();
    }


    /**
     * The reply counts only if id, session, authorize and errorMessage are all present.
     * Otherwise, and on network errors, the callback gets a failure.
     */
    public void getAuthorization(String _login, String _password, final onReceivedAuth onReceivedAuth) {

        RequestQueue requestQueue = ServicesApi.sharedQueue(context);
        Map<String, String> mParams = new HashMap<>();
        mParams.put("method", "auth");
        mParams.put("token", NotificationToken);
        mParams.put("login", _login);
        mParams.put("password", _password);
        // Login and password travel as plain fields of the JSON POST body.
        JSONObject requesParams = new JSONObject(mParams);

        JsonObjectRequest request_json = new JsonObjectRequest(
                Request.Method.POST,
                BASE_API_URL,
                requesParams,

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try {
                            Auth auth = new Auth();
                            // This call does not set registered; only getRegistration and failure
                            // fill it.
                            auth.setId(jsonObject.getString("id"));
                            auth.setSession(jsonObject.getString("session"));
                            auth.setAuthorize(jsonObject.getString("authorize"));
                            auth.setErrorMessage(jsonObject.getString("errorMessage"));

                            onReceivedAuth.onReceivedAuth(auth);

                        } catch (JSONException e) {
                            // The reply is passed on, so a server errorMessage still reaches the
                            // caller when another field is missing.
                            onReceivedAuth.onReceivedAuth(failure(jsonObject));
                        }
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network or HTTP error leaves no reply, so the general server-error
                        // text is used.
                        onReceivedAuth.onReceivedAuth(failure(null));
                    }
                }
        );

        // 10000 ms timeout and one retry, which waits 10000 + 10000 × 1.0 = 20000 ms.
        request_json.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        requestQueue.add(request_json);
    }


    public void getRegistration(JSONObject data, final onReceivedReg onReceivedReg) {
        RequestQueue requestQueue = ServicesApi.sharedQueue(context);
        // Object values let the data JSONObject nest inside the body as an object instead of being
        // sent as a string.
        Map<String, Object> mParams = new HashMap<>();
        mParams.put("method", "registration");
        mParams.put("token", NotificationToken);
        mParams.put("data", data);

        JSONObject requesParams = new JSONObject(mParams);

        JsonObjectRequest request_json = new JsonObjectRequest(
                Request.Method.POST,
                BASE_API_URL,
                requesParams,

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try {
                            Auth auth = new Auth();
                            auth.setId(jsonObject.getString("id"));
                            auth.setSession(jsonObject.getString("session"));
                            // registered is also required here, so a reply without it counts as a
                            // failure.
                            auth.setRegistered(jsonObject.getString("registered"));
                            auth.setErrorMessage(jsonObject.getString("errorMessage"));
                            auth.setAuthorize(jsonObject.getString("authorize"));

                            onReceivedReg.onReceivedReg(auth);

                        } catch (JSONException e) {
                            onReceivedReg.onReceivedReg(failure(jsonObject));
                        }
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Same general-text failure as a failed sign-in.
                        onReceivedReg.onReceivedReg(failure(null));
                    }
                }
        );

        // Same timeout and retry as getAuthorization.
        request_json.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        requestQueue.add(request_json);
    }

    /**
     * A failed call: neither authorized nor registered, with the reply's errorMessage, or a general
     * one when there is none.
     */
    private Auth failure(JSONObject reply) {
        // Both flags are set to "no", so one failure object fits either callback, and its caller
        // sees a sign-in failure and a registration failure the same way.
        Auth auth = new Auth();
        auth.setAuthorize("no");
        auth.setRegistered("no");
        auth.setErrorMessage(ServicesApi.errorMessage(context, reply));
        return auth;
    }

    public interface onReceivedAuth{
        public void onReceivedAuth(Auth auth);
    }
    public interface onReceivedReg{
        public void onReceivedReg(Auth reg);
    }

}
