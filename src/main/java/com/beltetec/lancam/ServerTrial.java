/*
 * Tracks a server-granted trial as an end timestamp in milliseconds, stored in private
 * preferences, so isActive and remainingMs answer offline. refresh asks the backend for the
 * device's trial status at most once per five minutes after a successful reply, and only one
 * request is in flight at a time. Any given callback is always posted to the main thread, whether
 * the request ran, was throttled or was skipped.
 */
package com.beltetec.lancam;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 Keeps a locally readable trial window and asks the backend at most once every five minutes.
 */
public final class ServerTrial {
    private static final String API = "https://www.server.example/lancam/api/trial";
    private static final String PREFS = "lancam_server_trial";
    private static final String KEY_END = "end";
    private static final String KEY_LAST_CHECK = "last_check";
    /**
     * Five minutes in milliseconds: 5 × 60 × 1000 = 300000.
     */
    private static final long CHECK_INTERVAL_MS = 5L * 60L * 1000L;
    /**
     * Process-wide guard shared by all callers so overlapping refresh calls do not start a second
     * request.
     */
    private static final AtomicBoolean refreshing = new AtomicBoolean(false);

    private ServerTrial() { }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isActive(Context context) {
        return prefs(context).getLong(KEY_END, 0L) > System.currentTimeMillis();
    }

    public static long remainingMs(Context context) {
        // Never negative; an unset or past end time gives 0.
        return Math.max(0L, prefs(context).getLong(KEY_END, 0L) - System.currentTimeMillis());
    }

    public static void refresh(Context context) { refresh(context, null); }

    public static void refresh(Context context, Runnable done) {
        Context app = context.getApplicationContext();
        SharedPreferences prefs = prefs(app);
        // last_check is written only after a parsed 200 reply, so failures retry on the next call
        // instead of waiting five minutes.
        if (System.currentTimeMillis() - prefs.getLong(KEY_LAST_CHECK, 0L) < CHECK_INTERVAL_MS) {
            if (done != null) new Handler(Looper.getMainLooper()).post(done);
            return;
        }
        if (!refreshing.compareAndSet(false, true)) {
            if (done != null) new Handler(Looper.getMainLooper()).post(done);
            return;
        }
        // Read on the calling thread; this creates the ProManager singleton if it does not exist
        // yet.
        String deviceCode = ProManager.get(app).deviceCode();
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                JSONObject request = new JSONObject().put("deviceCode", deviceCode);
                connection = (HttpURLConnection) new URL(API).openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(8_000);
                connection.setReadTimeout(10_000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setRequestProperty("Accept", "application/json");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(request.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Returning inside try still runs finally, which clears the guard and posts the
                // callback while leaving the stored trial unchanged.
                if (connection.getResponseCode() != 200) return;
                StringBuilder body = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                        connection.getInputStream(), StandardCharsets.UTF_8))) {
                    for (String line; (line = reader.readLine()) != null; ) body.append(line);
                }
                JSONObject response = new JSONObject(body.toString());
                long expiresAt = response.optLong("expiresAt", 0L);
                // When the reply omits "active", the trial counts as active only if expiresAt is
                // still in the future.
                boolean active = response.optBoolean("active", expiresAt > System.currentTimeMillis());
                prefs.edit()
                        .putLong(KEY_END, active ? expiresAt : 0L)
                        .putLong(KEY_LAST_CHECK, System.currentTimeMillis())
                        .apply();
            } catch (Exception ignored) {
                // A network failure must not clear a locally valid server trial.
            } finally {
                if (connection != null) connection.disconnect();
                // Reset in finally so an exception cannot leave refresh blocked for the rest of
                // the process.
                refreshing.set(false);
                if (done != null) new Handler(Looper.getMainLooper()).post(done);
            }
        }, "lc-server-trial").start();
    }
}
