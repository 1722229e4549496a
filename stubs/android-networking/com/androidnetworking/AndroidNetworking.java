// Stand-in for Fast Android Networking (not served by any registry): entry points of the
// POST/upload requests that ANRequest runs through OkHttp.
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

import okhttp3.OkHttpClient;

public class AndroidNetworking {

    public static void initialize(Context context, OkHttpClient client) {
        ANRequest.client = client;
    }

    public static ANRequest.PostRequestBuilder post(String url) {
        return new ANRequest.PostRequestBuilder(url);
    }

    public static ANRequest.MultiPartBuilder upload(String url) {
        return new ANRequest.MultiPartBuilder(url);
    }

    /** Stops the requests with this tag; their listeners are never called. */
    public static void cancel(Object tag) {
        ANRequest.cancel(tag);
    }
}
