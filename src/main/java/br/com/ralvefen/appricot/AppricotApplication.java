/*
 * Keeps the running application in a static field and lazily builds one Volley queue on the
 * application context, so the queue outlives any activity.
 */
package br.com.ralvefen.appricot;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The application: it holds the one Volley queue that every web service call goes through.
 */
public class AppricotApplication extends Application {

    private static AppricotApplication instance;

    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        // Until this runs, getInstance returns null.
        instance = this;
    }

    public static synchronized AppricotApplication getInstance() {
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        // The tag lets a caller cancel these requests later through the queue's cancelAll.
        request.setTag(tag);
        getRequestQueue().add(request);
    }
}
