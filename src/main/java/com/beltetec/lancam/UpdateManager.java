/*
 * Checks for a newer version: reads the remote config (versionCode, versionName, updateUrl) off the
 * main thread and compares it with BuildConfig.VERSION_CODE; a newer one is offered with its
 * download link.
 */
package com.beltetec.lancam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

final class UpdateManager {
    private UpdateManager() {}

    static void check(Activity activity) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            JSONObject config = null;
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL("https://lancam.example/api/config").openConnection();
                conn.setConnectTimeout(6000);
                conn.setReadTimeout(6000);
                if (conn.getResponseCode() == 200) {
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    try (InputStream in = conn.getInputStream()) {
                        byte[] buf = new byte[4096];
                        int n;
                        while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
                    }
                    config = new JSONObject(bo.toString("UTF-8"));
                }
            } catch (Exception ignored) {
            } finally {
                if (conn != null) conn.disconnect();
            }
            JSONObject result = config;
            main.post(() -> {
                if (activity.isFinishing()) return;
                if (result == null) {
                    Toast.makeText(activity, "检查更新失败，请稍后重试", Toast.LENGTH_SHORT).show();
                } else if (result.optInt("versionCode", 0) > BuildConfig.VERSION_CODE) {
                    String url = result.optString("updateUrl", "");
                    new AlertDialog.Builder(activity)
                            .setTitle("发现新版本 " + result.optString("versionName", ""))
                            .setMessage("当前版本 " + BuildConfig.VERSION_NAME + "，可以下载新版本。")
                            .setPositiveButton("下载", (d, w) -> {
                                try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                                catch (Exception e) { Toast.makeText(activity, "无法打开下载链接", Toast.LENGTH_SHORT).show(); }
                            })
                            .setNegativeButton("以后再说", null)
                            .show();
                } else {
                    Toast.makeText(activity, "已是最新版本", Toast.LENGTH_SHORT).show();
                }
            });
        }, "lancam-update").start();
    }
}
