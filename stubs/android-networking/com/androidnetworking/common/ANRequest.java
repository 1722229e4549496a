// Stand-in for Fast Android Networking (not served by any registry): a POST request (form, JSON
// or multipart body) sent through OkHttp, its JSON object reply handed to the main thread.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ANRequest {
    /** Set by AndroidNetworking.initialize. */
    public static OkHttpClient client = new OkHttpClient();
    /** Calls whose listener has not been called yet. */
    private static final Set<Call> pending = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private final Request request;

    private ANRequest(String url, Object tag, RequestBody body) {
        request = new Request.Builder().url(url).tag(tag).post(body).build();
    }

    /**
     * The call leaves pending before it is cancelled, so deliver drops any answer and the listener
     * is never called in this stub. Fast Android Networking, by contrast, reports a cancelled
     * request to onError.
     */
    public static void cancel(Object tag) {
        for (Call call : pending) {
            if (tag.equals(call.request().tag())) {
                pending.remove(call);
                call.cancel();
            }
        }
    }

    public void getAsJSONObject(JSONObjectRequestListener listener) {
        Call call = client.newCall(request);
        pending.add(call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(call, listener, null, new ANError("connectionError", null, e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                String body;
                try {
                    body = response.body().string();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                if (response.code() >= 400) {
                    deliver(call, listener, null, new ANError("responseFromServerError", body, null));
                    return;
                }
                try {
                    deliver(call, listener, new JSONObject(body), null);
                } catch (JSONException e) {
                    deliver(call, listener, null, new ANError("parseError", body, e));
                }
            }
        });
    }

    private static void deliver(Call call, JSONObjectRequestListener listener, JSONObject json, ANError error) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!pending.remove(call)) return;
            if (error == null) listener.onResponse(json);
            else listener.onError(error);
        });
    }

    /** The object's non-null fields as text (nested values as JSON). */
    private static Map<String, String> fields(Object object) {
        Map<String, String> map = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : new Gson().toJsonTree(object).getAsJsonObject().entrySet()) {
            JsonElement v = e.getValue();
            map.put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
        }
        return map;
    }

    public static class PostRequestBuilder {
        private final String url;
        private final FormBody.Builder form = new FormBody.Builder();
        private RequestBody json;
        private Object tag;

        public PostRequestBuilder(String url) {
            this.url = url;
        }

        public PostRequestBuilder addBodyParameter(String key, String value) {
            if (value != null) form.add(key, value);
            return this;
        }

        public PostRequestBuilder addBodyParameter(Map<String, String> params) {
            params.forEach(this::addBodyParameter);
            return this;
        }

        public PostRequestBuilder addBodyParameter(Object object) {
            return addBodyParameter(fields(object));
        }

        public PostRequestBuilder addApplicationJsonBody(Object object) {
            json = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), new Gson().toJson(object));
            return this;
        }

        public PostRequestBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public ANRequest build() {
            return new ANRequest(url, tag, json != null ? json : form.build());
        }
    }

    public static class MultiPartBuilder {
        private final String url;
        private final MultipartBody.Builder parts = new MultipartBody.Builder().setType(MultipartBody.FORM);

        public MultiPartBuilder(String url) {
            this.url = url;
        }

        public MultiPartBuilder addMultipartParameter(String key, String value) {
            if (value != null) parts.addFormDataPart(key, value);
            return this;
        }

        public MultiPartBuilder addMultipartParameter(Map<String, String> params) {
            params.forEach(this::addMultipartParameter);
            return this;
        }

        public MultiPartBuilder addMultipartParameter(Object object) {
            return addMultipartParameter(fields(object));
        }

        public MultiPartBuilder addMultipartFile(String key, File file) {
            String type = URLConnection.guessContentTypeFromName(file.getName());
            parts.addFormDataPart(key, file.getName(),
                    RequestBody.create(MediaType.parse(type != null ? type : "application/octet-stream"), file));
            return this;
        }

        public MultiPartBuilder addMultipartFileList(String key, List<File> files) {
            for (File file : files) addMultipartFile(key, file);
            return this;
        }

        public ANRequest build() {
            return new ANRequest(url, null, parts.build());
        }
    }
}
