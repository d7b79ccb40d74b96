/*
 * Executes HTTP requests with HttpURLConnection and writes the status, body and outcome into the
 * AsyncHttpParameter it is given. exeHttpTask queues request on a shared cached pool and, when a
 * listener is passed, posts the same parameter to the main looper afterwards. request can also be
 * called directly from a worker thread. The singleton means every caller shares one pool, and the
 * parameter object is the only channel between the request and its listener.
 */
package com.hpplay.common.asyncmanager;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.hpplay.common.utils.LeLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs HTTP requests on a background pool and hands each result to its listener on the main
 * thread. A 2xx answer gives resultType 0 with the body as result; anything else gives 1.
 */
public class AsyncManager {
    private static final String TAG = "AsyncManager";
    private static AsyncManager sInstance;
    /**
     * A cached pool reuses an idle thread or starts a new one, so a queued request does not wait
     * behind a slow one.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Creates the instance lazily. It is synchronized so that two first callers can't build two
     * instances with two pools.
     */
    public static synchronized AsyncManager getInstance() {
        if (sInstance == null) {
            sInstance = new AsyncManager();
        }
        return sInstance;
    }

    public void exeHttpTask(final AsyncHttpParameter parameter, final AsyncHttpRequestListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                request(parameter);
                if (listener != null) {
                    // The listener runs on the main thread even when the request failed, so it
                    // must check out.resultType before it uses out.result.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onRequestResult(parameter);
                        }
                    });
                }
            }
        });
    }

    /**
     * Makes the request on the calling thread and fills parameter.out.
     */
    public void request(AsyncHttpParameter parameter) {
        AsyncHttpParameter.In in = parameter.in;
        HttpURLConnection connection = null;
        try {
            boolean post = in.requestMethod == AsyncHttpParameter.In.METHOD_POST;
            String url = in.url;
            if (!post && !TextUtils.isEmpty(in.params)) {
                url = url + (url.contains("?") ? "&" : "?") + in.params;
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(in.connectTimeout);
            connection.setReadTimeout(in.readTimeout);
            // Headers have to be set here, before the body is written or the status is read,
            // because either of those sends the request.
            for (Map.Entry<String, String> header : in.requestHeaders.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (post) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                if (in.params != null) {
                    out.write(in.params.getBytes("UTF-8"));
                }
                out.close();
            }
            // Sends the request if it hasn't gone yet, then blocks until the status line arrives
            // or readTimeout expires.
            int code = connection.getResponseCode();
            parameter.out.responseCode = code;
            // For codes of 400 and above the body comes from the error stream, which can be null,
            // and then result is null. A code such as 304 reads the normal stream but still counts
            // as failed, because only 2xx counts as success.
            InputStream body = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            parameter.out.result = body == null ? null : readAll(body);
            parameter.out.resultType = code / 100 == 2 ? AsyncHttpParameter.Out.RESULT_SUCCESS
                    : AsyncHttpParameter.Out.RESULT_FAILED;
        } catch (Exception e) {
            // Any exception lands here, such as a bad url, a timeout or an I/O error. responseCode
            // and result keep whatever was set before the exception was thrown.
            LeLog.w(TAG, "request failed " + in.url, e);
            parameter.out.resultType = AsyncHttpParameter.Out.RESULT_FAILED;
        } finally {
            if (connection != null) {
                // Disconnect runs on every path, whether the request succeeded or failed.
                connection.disconnect();
            }
        }
    }

    /**
     * Reads the stream to its end in 4096-byte chunks, closes it and decodes the collected bytes
     * as UTF-8.
     */
    private static String readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }
}
