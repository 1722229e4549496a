/*
 * OkHttp interceptor that copies each request, adds a "package-name" header carrying the app's
 * package name, and passes the copy on. Network failures are printed and then rethrown unchanged,
 * so callers still receive the original exception.
 */
package com.alrovik.network;

import com.alrovik.MyApp;

import java.io.IOException;
import java.net.UnknownHostException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class NetworkInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        try {
            Request.Builder builder = request.newBuilder();
            builder.addHeader("package-name", MyApp.getInstance().getPackageName());
            request = builder.build();

            return chain.proceed(request);

        } catch (UnknownHostException e) {
            e.printStackTrace();
            throw e;

        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }
}
