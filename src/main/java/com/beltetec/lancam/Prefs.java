/*
 * The app's saved settings on SharedPreferences: device name, access password, licence, device id,
 * theme and the free tier's daily one-hour window. One instance holds the application context.
 */
package com.beltetec.lancam;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

final class Prefs {
    private static final long FREE_WINDOW_MS = 60L * 60L * 1000L;
    private static Prefs instance;
    private final SharedPreferences sp;

    private Prefs(Context app) { sp = app.getSharedPreferences("lancam", Context.MODE_PRIVATE); }

    static synchronized Prefs get(Context c) {
        if (instance == null) instance = new Prefs(c.getApplicationContext());
        return instance;
    }

    String name() { return sp.getString("name", Build.MODEL); }
    void setName(String name) { sp.edit().putString("name", name).apply(); }

    /** Six random digits, made on first use and kept. */
    synchronized String camPassword() {
        String p = sp.getString("cam_password", "");
        return p.isEmpty() ? newCamPassword() : p;
    }

    synchronized String newCamPassword() {
        String p = String.format(Locale.US, "%06d", new SecureRandom().nextInt(1_000_000));
        sp.edit().putString("cam_password", p).apply();
        return p;
    }

    String license() { return sp.getString("license", ""); }
    void setLicense(String license) { sp.edit().putString("license", license).apply(); }

    synchronized String deviceId() {
        String id = sp.getString("device_id", "");
        if (id.isEmpty()) { id = UUID.randomUUID().toString(); sp.edit().putString("device_id", id).apply(); }
        return id;
    }

    int theme() { return sp.getInt("theme", 0); }
    void setTheme(int theme) { sp.edit().putInt("theme", theme).apply(); }

    /** The first call of a calendar day opens that day's one-hour window; later calls that day keep it. */
    synchronized void ensureDailyFreeTrial() {
        Calendar now = Calendar.getInstance();
        int day = now.get(Calendar.YEAR) * 1000 + now.get(Calendar.DAY_OF_YEAR);
        if (sp.getInt("free_day", 0) == day) return;
        sp.edit().putInt("free_day", day).putLong("free_end", now.getTimeInMillis() + FREE_WINDOW_MS).apply();
    }

    long freeRemainingMs() { return Math.max(0L, sp.getLong("free_end", 0L) - System.currentTimeMillis()); }
}
