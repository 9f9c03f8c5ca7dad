/*
 * Turns a path, parameters and a result class into one Volley request. GET parameters go into the
 * query string, POST parameters become a JSON body, and both paths meet in send. send wraps a
 * JsonRequest whose parse step decodes the body with GSON and whose headers are rebuilt from
 * stored preferences for each request. Subclasses only pick a path, tag and class.
 */
package br.com.ralvefen.common.webservices;

import android.content.Context;
import android.net.Uri;

import br.com.ralvefen.appricot.AppricotApplication;
import br.com.ralvefen.appricot.R;
import br.com.ralvefen.common.utils.SecurePreferences;
import br.com.ralvefen.common.webservices.callbacks.WebServiceResourceCallback;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the backend clients. Answers are parsed from snake_case JSON into the given class and
 * handed to the callback as (resource, null) or (null, VolleyError).
 */
public class WebService {

    /**
     * Field names map camelCase to snake_case, and dates use a day-only pattern, so times of day
     * are lost.
     */
    public static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .setDateFormat("yyyy-MM-dd")
            .create();

    protected Context context;

    public WebService() {
        // Taken when the object is built, so a client created before the application's onCreate
        // holds null.
        this.context = AppricotApplication.getInstance();
    }

    protected String getURL(String path) {
        return context.getString(R.string.ralvefenBaseURL) + path;
    }

    protected <T> void getResource(String path, Map<String, Object> params, Class<T> clazz, String tag,
                                   WebServiceResourceCallback<T> callback) {
        Uri.Builder uri = Uri.parse(getURL(path)).buildUpon();
        if (params != null) {
            for (Map.Entry<String, Object> param : params.entrySet()) {
                // Every value becomes text through String.valueOf, so a null value is sent as the
                // word null.
                uri.appendQueryParameter(param.getKey(), String.valueOf(param.getValue()));
            }
        }
        send(Request.Method.GET, uri.build().toString(), null, clazz, tag, callback);
    }

    protected <T> void postResource(String path, Map<String, Object> params, Class<T> clazz, String tag,
                                    WebServiceResourceCallback<T> callback) {
        // A null map is serialized by Gson as the JSON literal null.
        send(Request.Method.POST, getURL(path), GSON.toJson(params), clazz, tag, callback);
    }

    private <T> void send(int method, String url, String body, final Class<T> clazz, String tag,
                          final WebServiceResourceCallback<T> callback) {
        JsonRequest<T> request = new JsonRequest<T>(method, url, body,
                new Response.Listener<T>() {
                    @Override
                    public void onResponse(T response) {
                        callback.onComplete(response, null);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onComplete(null, error);
                    }
                }) {
            @Override
            protected Response<T> parseNetworkResponse(NetworkResponse response) {
                try {
                    // The charset comes from the Content-Type header, falling back to UTF-8 when
                    // none is named.
                    String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                    // An empty body parses to null and reaches the callback as (null, null), not
                    // as an error.
                    return Response.success(GSON.fromJson(json, clazz), HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    // Any parse failure becomes a ParseError and so travels through the error
                    // listener.
                    return Response.error(new ParseError(e));
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley asks for headers when it performs the request, so a token stored after
                // queuing is still sent.
                return getHeadersWithToken();
            }
        };
        AppricotApplication.getInstance().addToRequestQueue(request, tag);
    }

    /**
     * The headers that every backend call sends, with the stored access token when there is one.
     */
    protected HashMap<String, String> getHeadersWithToken() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-BRAND-UUID", context.getString(R.string.ralvefenBrandUUID));
        headers.put("Accept", "application/vnd.ralvefen.v1+json");
        headers.put("Content-Type", "application/json");
        // Decrypted on every call; when it is absent or unreadable, the request goes out without
        // Authorization.
        String accessToken = new SecurePreferences(context).getString("accessToken");
        if (accessToken != null) {
            headers.put("Authorization", "Bearer " + accessToken);
        }
        return headers;
    }
}
