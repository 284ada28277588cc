/*
 * Sends one JSON report of this install (device code, saved name, version name and code, pro flag)
 * as an HTTP POST on a new background thread, so the caller never blocks on the network. Any
 * failure is swallowed, and the connection is disconnected whether or not the request succeeded.
 */
package com.beltetec.lancam;

import android.content.Context;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class CamApi {
    private CamApi() {}

    static void heartbeat(Context context) {
        // The application context is taken before the thread starts, so the request holds no
        // reference to a short-lived caller context such as an Activity.
        Context app = context.getApplicationContext();
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                JSONObject body = new JSONObject();
                body.put("deviceCode", ProManager.get(app).deviceCode());
                body.put("name", Prefs.get(app).name());
                body.put("versionName", BuildConfig.VERSION_NAME);
                body.put("versionCode", BuildConfig.VERSION_CODE);
                body.put("pro", ProManager.get(app).isPro());
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                conn = (HttpURLConnection) new URL("https://lancam-api.example/lancam/api/heartbeat").openConnection();
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setRequestProperty("User-Agent", "LanCam-Android");
                // The body length is known in advance, so it is sent as a fixed Content-Length
                // instead of being buffered or chunked.
                conn.setFixedLengthStreamingMode(data.length);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(data);
                }
                // Reading the response code completes the exchange; the code itself is discarded.
                conn.getResponseCode();
            } catch (Exception ignored) {
            } finally {
                if (conn != null) conn.disconnect();
            }
        }, "lancam-heartbeat").start();
    }
}
