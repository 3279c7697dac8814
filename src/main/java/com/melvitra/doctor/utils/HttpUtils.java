/*
 * Wraps one shared OkHttpClient with static GET, JSON POST, JSON PUT and multipart upload calls.
 * Each method builds a request and hands it to enqueue, which copies any headers onto it and
 * queues it asynchronously. The methods return at once and the caller's Callback later receives
 * the response or the failure.
 */
package com.melvitra.doctor.utils;

import java.io.File;
import java.util.Map;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * OkHttp 异步请求，回调在 OkHttp 线程
 */
public class HttpUtils {
    /**
     * Declares UTF-8, which is also the charset used when the JSON strings are encoded into
     * request bodies.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * One client for all calls, so requests share its connection pool and dispatcher.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public static void httpGet(String url, Callback callback) {
        // Passing null headers means enqueue adds none.
        httpGet(url, callback, null);
    }

    public static void httpGet(String url, Callback callback, Map<String, String> headers) {
        enqueue(new Request.Builder().url(url).get(), callback, headers);
    }

    public static void httpAsycPost(String url, String json, Callback callback) {
        httpAsycPost(url, json, callback, null);
    }

    public static void httpAsycPost(String url, String json, Callback callback, Map<String, String> headers) {
        enqueue(new Request.Builder().url(url).post(RequestBody.create(JSON, json)), callback, headers);
    }

    public static void httpAsycPut(String url, String json, Callback callback, Map<String, String> headers) {
        enqueue(new Request.Builder().url(url).put(RequestBody.create(JSON, json)), callback, headers);
    }

    /**
     * multipart 上传，文件放在表单字段 file
     */
    public static void postFile(String url, Callback callback, File file, Map<String, String> headers) {
        // Single form part named file with the file's own name and a generic binary type; the
        // file's bytes are read when the request body is written.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.get("application/octet-stream"), file))
                .build();
        enqueue(new Request.Builder().url(url).post(body), callback, headers);
    }

    private static void enqueue(Request.Builder builder, Callback callback, Map<String, String> headers) {
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // header replaces any value already set under the same name, so a repeated name
                // keeps only the last value.
                builder.header(header.getKey(), header.getValue());
            }
        }
        client.newCall(builder.build()).enqueue(callback);
    }
}
