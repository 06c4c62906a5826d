/*
 * Sends one form-encoded POST per call on a new thread and hands the outcome to the listener
 * through a handler on the main looper. The worker builds the body with encode and reads the reply
 * with read. Any exception becomes the error string, and so does a non-2xx status with its body. A
 * non-null listener gets one of onSucess or onError.
 */
package com.belverio.bl.ble.menggou.net;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Form POSTs made off the main thread; the answer comes back on the main thread.
 */
public class HttpUtlis {

    /**
     * Used for both connecting and reading, so each phase gives up after 15000 ms.
     */
    private static final int TIMEOUT_MS = 15000;

    public interface OnResponseListner {
        void onSucess(String response);

        void onError(String error);
    }

    /**
     * Posts params as application/x-www-form-urlencoded in charset. A 2xx reply's body goes to
     * onSucess; another status, an I/O error or no URL goes to onError.
     */
    public void postRequestAsynTask(final String url, final HashMap<String, Object> params,
                                    final String charset, final OnResponseListner listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body = null, error = null;
                try {
                    // A null or empty url fails here and reaches onError like any other exception.
                    if (url == null || url.isEmpty()) throw new IllegalArgumentException("no url");
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(TIMEOUT_MS);
                    conn.setReadTimeout(TIMEOUT_MS);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type",
                            "application/x-www-form-urlencoded; charset=" + charset);
                    OutputStream out = conn.getOutputStream();
                    out.write(encode(params, charset).getBytes(charset));
                    out.close();
                    int code = conn.getResponseCode();
                    // code / 100 picks the class: 204 gives 2 and reads the body, while 404 gives
                    // 4 and reads the error stream, which may be null.
                    InputStream in = code / 100 == 2 ? conn.getInputStream() : conn.getErrorStream();
                    String text = in == null ? "" : read(in, charset);
                    conn.disconnect();
                    if (code / 100 == 2) body = text;
                    else error = "HTTP " + code + ": " + text;
                } catch (Exception e) {
                    error = e.toString();
                }
                // Copied into finals for the main-thread Runnable. A null failure is what marks
                // success, so a 2xx with an empty body still reaches onSucess.
                final String result = body, failure = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener == null) return;
                        if (failure == null) listener.onSucess(result);
                        else listener.onError(failure);
                    }
                });
            }
        }).start();
    }

    private static String encode(HashMap<String, Object> params, String charset) throws Exception {
        // No params give an empty body; pairs come out in HashMap order, and a null value becomes
        // the text null through String.valueOf.
        if (params == null) return "";
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : params.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(URLEncoder.encode(e.getKey(), charset)).append('=')
                    .append(URLEncoder.encode(String.valueOf(e.getValue()), charset));
        }
        return sb.toString();
    }

    private static String read(InputStream in, String charset) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) bytes.write(buf, 0, n);
        in.close();
        return bytes.toString(charset);
    }
}
