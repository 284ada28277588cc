/*
 * Checks Prefs' daily free window of one hour (3,600,000 ms) by editing its stored keys directly.
 * free_end holds when the window closes, and free_day holds year × 1000 + day of year for the day
 * it was opened. The test calls ensureDailyFreeTrial at several points in a day and checks
 * freeRemainingMs, allowing 2000 ms for clock drift.
 */
package com.beltetec.lancam;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.LanCamLauncher;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {
    @After public void end() { LanCamLauncher.killProcess(); }

    @Test public void dailyWindowIsKeptThroughTheDayNeverNegativeAndReopensOnANewDay() {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences saved = app.getSharedPreferences("lancam", Context.MODE_PRIVATE);
        Prefs prefs = Prefs.get(app);
        // Before any window has been opened, the time left is zero.
        assertEquals(0, prefs.freeRemainingMs());
        prefs.ensureDailyFreeTrial();
        // The first call of the day opens a full hour, so about 3,600,000 ms remain.
        assertEquals(3_600_000L, prefs.freeRemainingMs(), 2000);
        // Later the same day: 20 minutes are left, and another start keeps the window.
        saved.edit().putLong("free_end", System.currentTimeMillis() + 1_200_000L).commit();
        // The same day with 1,200,000 ms left: calling again keeps the existing end time and does
        // not reset it to a full hour.
        prefs.ensureDailyFreeTrial();
        assertEquals(1_200_000L, prefs.freeRemainingMs(), 2000);
        // The window has passed: nothing is left, and it stays shut that day.
        saved.edit().putLong("free_end", System.currentTimeMillis() - 5_000L).commit();
        // The end time is 5 seconds past; the result is 0 and not −5000, and the same-day call
        // does not reopen the window.
        prefs.ensureDailyFreeTrial();
        assertEquals(0, prefs.freeRemainingMs());
        // A new day: the window opens again.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        // Moving free_day back one calendar day makes the stored day differ from today, so the
        // next call opens a fresh one-hour window.
        saved.edit().putInt("free_day", yesterday.get(Calendar.YEAR) * 1000 + yesterday.get(Calendar.DAY_OF_YEAR)).commit();
        prefs.ensureDailyFreeTrial();
        assertEquals(3_600_000L, prefs.freeRemainingMs(), 2000);
    }
}
