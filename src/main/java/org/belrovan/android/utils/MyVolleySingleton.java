/*
 * Lazily creates one RequestQueue on the first getInstance call and returns that same object
 * afterwards; later calls ignore their context. addToRequestQueue hands each request to that
 * queue.
 */
package org.belrovan.android.utils;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One Volley request queue for the whole app, bound to the application context.
 */
public class MyVolleySingleton {

    private static MyVolleySingleton instance;
    private final RequestQueue requestQueue;

    private MyVolleySingleton(Context context) {
        // The application context keeps the queue from holding on to an activity that passed
        // itself in.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized MyVolleySingleton getInstance(Context context) {
        if (instance == null) {
            instance = new MyVolleySingleton(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
