/*
 * UI tests of the home screen's basic controls, each starting from a fresh launch through
 * LanCamLauncher. They cover the first screen's badge, cards and settings dialog; copying the
 * six-digit password; switching the colour theme, which saves the choice and rebuilds the
 * activity; and renaming the device or regenerating the password through the settings dialog.
 * State is checked through Prefs, ThemeManager, the clipboard and the visible label texts.
 */
package com.beltetec.lancam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static stubs.LanCamLauncher.click;
import static stubs.LanCamLauncher.dialog;
import static stubs.LanCamLauncher.find;
import static stubs.LanCamLauncher.pump;
import static stubs.LanCamLauncher.text;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.LanCamLauncher;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    @After public void end() { LanCamLauncher.killProcess(); }

    @Test public void launcherOpensHomeScreenWithBadgeAndCards() {
        MainActivity a = LanCamLauncher.launch();
        // A fresh install starts as FREE, so the badge label is FREE.
        assertNotNull(find(a, "FREE"));
        click(a, "设置");
        assertNotNull(find(dialog(), "配色主题"));
        assertEquals("摄像头未开启", text(a, "摄像头未开启"));
        assertNotNull(find(a, "开启摄像头"));
        assertNotNull(find(a, "观看附近摄像头"));
    }

    @Test public void copyPasswordPutsThePasswordOnTheClipboard() {
        MainActivity a = LanCamLauncher.launch();
        click(a, "复制密码");
        String pwd = ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        // The copied password is exactly six digits, and the home label shows that same value.
        assertTrue(pwd.matches("[0-9]{6}"));
        assertEquals("访问密码：" + pwd, text(a, "访问密码："));
    }

    @Test public void themeChoiceIsSavedAndTheScreenIsRebuiltInItsPalette() {
        MainActivity a = LanCamLauncher.launch();
        click(a, "设置");
        click(dialog(), "松林绿");
        pump(100);
        // The chosen theme is stored as index 2, and the 100 ms pump gives the activity time to be
        // rebuilt before it is looked up.
        assertEquals(2, ThemeManager.current(a));
        // The rebuilt screen is a new MainActivity instance, taken as the newest entry in
        // LanCamLauncher.activities.
        MainActivity rebuilt = (MainActivity) LanCamLauncher.activities.get(LanCamLauncher.activities.size() - 1).get();
        // The content frame's first child is the page ScrollView, and its background is palette
        // colour 0 of the new theme.
        ScrollView sv = (ScrollView) ((ViewGroup) rebuilt.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(ThemeManager.color(a, 0), ((ColorDrawable) sv.getBackground()).getColor());
    }

    @Test public void renameIgnoresEmptyNameAndNewPasswordReplacesTheOld() {
        MainActivity a = LanCamLauncher.launch();
        String before = Prefs.get(a).name();
        click(a, "设置");
        // The settings dialog's about text includes this phone's device code.
        assertTrue(find(dialog(), "LanCam · 局域网网络摄像头").getText().toString().contains("设备码 " + ProManager.get(a).deviceCode()));
        click(dialog(), "修改设备名称");
        // The rename field is found by its prefilled text, which is the current name.
        EditText name = (EditText) find(dialog(), before);
        name.setText("  ");
        click(dialog(), "保存");
        // A name made only of spaces is ignored and the old name stays.
        assertEquals(before, Prefs.get(a).name());
        name.setText("客厅");
        click(dialog(), "保存");
        assertEquals("客厅", Prefs.get(a).name());

        String old = Prefs.get(a).camPassword();
        click(a, "设置");
        click(dialog(), "重新生成访问密码");
        String now = Prefs.get(a).camPassword();
        // Regenerating must produce a new password, and the home label is updated to show it.
        assertNotEquals(old, now);
        assertEquals("访问密码：" + now, text(a, "访问密码："));
    }
}
