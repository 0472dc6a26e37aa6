/*
 * Asks the backend for the list of countries, the regions of a country or the cities of a region,
 * all through the same "country" method, adding ids as the lookup narrows. The instance token read
 * in the constructor goes with every request, and every request goes through ServicesApi's shared
 * queue. A good reply becomes a Country with its list in the field for that lookup level. An
 * unreadable reply or a request error becomes failure() instead, so the callback is called whether
 * the request succeeds or fails.
 */
package com.daldelor.ru.services;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.daldelor.ru.model.Country;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServicesCountry {
    /**
     * Used for the shared queue and for the text of failure messages.
     */
    Context context;
    String BASE_API_URL = "https://app-backend.example/api/";
    /**
     * Read once in the constructor, so a token that arrives later is not sent by this instance.
     */
    private String NotificationToken;

    public ServicesCountry(Context mContext){
        this.context = mContext;
        NotificationToken = FirebaseInstanceId.getInstance().getToken();
    }


    /**
     * Each reply is read from "list". If errorMessage or list is missing, or the request fails,
     * the callback gets a failure with empty lists.
     */
    public void getCountry(final onReceivedCountry onReceivedCountry) {

        // Every request goes through the app's one queue.
        RequestQueue requestQueue = ServicesApi.sharedQueue(context);
        // Only method and token are sent, and the reply's list is stored as countries.
        Map<String, String> mParams = new HashMap<>();
        mParams.put("method", "country");
        mParams.put("token", NotificationToken);
        JSONObject requesParams = new JSONObject(mParams);

        JsonObjectRequest request_json = new JsonObjectRequest(
                Request.Method.POST,
                BASE_API_URL,
                requesParams,

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try {
                            Country country = new Country();
                            country.setErrorMessage(jsonObject.getString("errorMessage"));
                            country.setCountries(jsonObject.getJSONArray("list"));

                            onReceivedCountry.onReceivedCountry(country);

                        } catch (JSONException e) {
                            // The reply is passed on, so an errorMessage sent without a list still
                            // reaches the caller.
                            onReceivedCountry.onReceivedCountry(failure(jsonObject));
                        }
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network or HTTP error leaves no reply to read, so the general
                        // server-error text is used.
                        onReceivedCountry.onReceivedCountry(failure(null));
                    }
                }
        );

        // 10000 ms timeout and one retry; with a multiplier of 1.0 the retry waits 10000 + 10000 =
        // 20000 ms.
        request_json.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        requestQueue.add(request_json);
    }
    /**
     * The same request as getCountry plus the country id; the list is stored as regions.
     */
    public void getRegion(String countryId, final onReceivedRegion onReceivedRegion) {

        RequestQueue requestQueue = ServicesApi.sharedQueue(context);
        Map<String, String> mParams = new HashMap<>();
        mParams.put("method", "country");
        mParams.put("token", NotificationToken);
        mParams.put("country", countryId);
        JSONObject requesParams = new JSONObject(mParams);

        JsonObjectRequest request_json = new JsonObjectRequest(
                Request.Method.POST,
                BASE_API_URL,
                requesParams,

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try {
                            Country country = new Country();
                            country.setErrorMessage(jsonObject.getString("errorMessage"));
                            country.setRegions(jsonObject.getJSONArray("list"));

                            onReceivedRegion.onReceivedRegion(country);

                        } catch (JSONException e) {
                            onReceivedRegion.onReceivedRegion(failure(jsonObject));
                        }
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onReceivedRegion.onReceivedRegion(failure(null));
                    }
                }
        );

        request_json.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        requestQueue.add(request_json);
    }
    /**
     * Sends both the country id and the region id, and stores the list as citys.
     */
    public void getCity(String countryId, String regionId, final onReceivedCity onReceivedCity) {
        RequestQueue requestQueue = ServicesApi.sharedQueue(context);
        Map<String, String> mParams = new HashMap<>();
        mParams.put("method", "country");
        mParams.put("token", NotificationToken);
        mParams.put("country", countryId);
        mParams.put("region", regionId);
        JSONObject requesParams = new JSONObject(mParams);

        // Success and failure are handled the same way as in getCountry and getRegion, except for
        // which field the list goes into.
        JsonObjectRequest request_json = new JsonObjectRequest(
                Request.Method.POST,
                BASE_API_URL,
                requesParams,

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try {
                            Country country = new Country();
                            country.setErrorMessage(jsonObject.getString("errorMessage"));
                            country.setCitys(jsonObject.getJSONArray("list"));

                            onReceivedCity.onReceivedCity(country);

                        } catch (JSONException e) {
                            onReceivedCity.onReceivedCity(failure(jsonObject));
                        }
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onReceivedCity.onReceivedCity(failure(null));
                    }
                }
        );

        // Same timeout and retry as the other lookups: 10000 ms, then 20000 ms for the one retry.
        request_json.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        requestQueue.add(request_json);
    }

    /**
     * A failed lookup: the reply's errorMessage, or a general one when there is none, and all three
     * lists empty.
     */
    private Country failure(JSONObject reply) {
        // Empty arrays instead of null, so whichever list the caller reads has length 0.
        Country country = new Country();
        // Shares ServicesApi's fallback rule, so location and login failures show the same general
        // text.
        country.setErrorMessage(ServicesApi.errorMessage(context, reply));
        country.setCountries(new JSONArray());
        country.setRegions(new JSONArray());
        country.setCitys(new JSONArray());
        return country;
    }

    /**
     * With a queue from Volley.newRequestQueue, these callbacks run on the main thread.
     */
    public interface onReceivedCountry{
        public void onReceivedCountry(Country country);
    }
    public interface onReceivedRegion{
        public void onReceivedRegion(Country country);
    }
    public interface onReceivedCity{
        public void onReceivedCity(Country city);
    }

}
