/*
 * Sends blocking HTTP requests through one OkHttp client held by each instance and returns the
 * status code paired with the whole response body as text. postJson posts a JSON string, while the
 * three GET methods all funnel into getWithParamsAndHeaders, which builds the query string and
 * adds any headers before executing. Each call blocks the calling thread until the body has been
 * read, and network failures surface as IOException.
 */
package com.solvovo.tappsista.utils;

import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.message.BasicNameValuePair;

public class OkHttpHelper {
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    private final OkHttpClient client;

    public OkHttpHelper() {
        client = new OkHttpClient();
    }

    public Pair<Integer, String> postJson(String url, String json) throws IOException {
        Log.d("OK_HTTP", url);
        Log.d("OK_HTTP", json);

        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, json);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        Response response = client.newCall(request).execute();

        // string() reads the whole body and closes it, so the response cannot be read again. A
        // non-2xx status does not throw; it shows up only in the returned code.
        return new Pair<>(response.code(), response.body().string());
    }

    public Pair<Integer, String> get(String url) throws IOException {
        return getWithParamsAndHeaders(url, null, null);
    }

    public Pair<Integer, String> getWithParams(String url, ArrayList<BasicNameValuePair> params) throws IOException {
        return getWithParamsAndHeaders(url, params, null);
    }

    public Pair<Integer, String> getWithParamsAndHeaders(String url, ArrayList<BasicNameValuePair> params, ArrayList<Pair<String, String>> headers) throws IOException {
        String paramsString = "";

        if (params != null && params.size() > 0) {
            String[] paramsStringArray = new String[params.size()];
            for (int i = 0; i < params.size(); i++) {
                BasicNameValuePair param = params.get(i);

                // Names and values go into the query exactly as given, so any escaping has to be
                // done by the caller beforehand.
                paramsStringArray[i] = String.format("%s=%s", param.getName(), param.getValue());
            }

            paramsString = TextUtils.join("&", paramsStringArray);
        }

        // Null or empty params leave the URL untouched; for example, params (a,1),(b,2) turn "/x"
        // into "/x?a=1&b=2".
        if (!paramsString.isEmpty()) {
            url = String.format("%s?%s", url, paramsString);
        }

        Log.d("OK_HTTP", url);

        Request.Builder requestBuilder = new Request.Builder()
                .url(url);

        if (headers != null) {
            for (Pair<String, String> header : headers) {
                // addHeader keeps earlier values, so a header name given twice is sent twice
                // rather than replaced.
                requestBuilder.addHeader(header.first, header.second);
            }
        }

        Request request = requestBuilder.build();

        Response response = client.newCall(request).execute();

        return new Pair<>(response.code(), response.body().string());
    }
}
