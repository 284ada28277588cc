/*
 * Instrumented checks for starting and stopping the phone camera from the home screen, run under
 * Robolectric with LanCamLauncher driving the UI. startLive is the shared path into a live state:
 * it clicks the start button and waits until the service's CamServer, the engine's latest frame, a
 * visible preview bitmap and the live status text all exist. Other test classes reuse startLive
 * and useUpFreeWindow. Each test reads state back through CamService.server(), CamEngine.get and
 * toasts, and after stopping it expects the server reference to be null again.
 */
package com.beltetec.lancam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static stubs.LanCamLauncher.click;
import static stubs.LanCamLauncher.dialog;
import static stubs.LanCamLauncher.find;
import static stubs.LanCamLauncher.pump;
import static stubs.LanCamLauncher.text;
import static stubs.LanCamLauncher.waitFor;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.LanCamLauncher;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    /**
     * Ends the app process after every test, so a server, engine or activity from one test is not
     * left running into the next.
     */
    @After public void end() { LanCamLauncher.killProcess(); }

    /** The live preview picture, or null. */
    static BitmapDrawable preview(View v) {
        // A view counts as the preview only if it is an ImageView with CENTER_CROP scaling, holds
        // a BitmapDrawable and is itself VISIBLE; the visibility of its parents is not checked.
        if (v instanceof ImageView && ((ImageView) v).getScaleType() == ImageView.ScaleType.CENTER_CROP
                && ((ImageView) v).getDrawable() instanceof BitmapDrawable && v.getVisibility() == View.VISIBLE) {
            return (BitmapDrawable) ((ImageView) v).getDrawable();
        }
        // Depth-first search in child order: the first matching descendant wins, and null comes
        // back only when no branch matches.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            BitmapDrawable d = preview(((ViewGroup) v).getChildAt(i));
            if (d != null) return d;
        }
        return null;
    }

    /** Launches the app and starts the camera as a user does; the home screen. */
    static MainActivity startLive() {
        MainActivity a = LanCamLauncher.launch();
        click(a, "开启摄像头");
        // All four conditions must hold within one 15-second wait, so a server without frames, or
        // frames without the live label, still fails here.
        assertTrue(waitFor(() -> CamService.server() != null && CamEngine.get(a).latestFrame() != null
                && preview(a.getWindow().getDecorView()) != null && text(a, "摄像头正在直播").length() > 0, 15000));
        return a;
    }

    static void useUpFreeWindow(Context c) {
        // Marks today's free window as used and already over: free_day is year × 1000 + day of
        // year (day 45 gives year × 1000 + 45, which cannot collide across years because a day is
        // at most 366), and free_end lies one second in the past.
        Calendar now = Calendar.getInstance();
        // commit() writes synchronously, so the next request the app serves already sees the
        // used-up window.
        c.getSharedPreferences("lancam", Context.MODE_PRIVATE).edit()
                .putInt("free_day", now.get(Calendar.YEAR) * 1000 + now.get(Calendar.DAY_OF_YEAR))
                .putLong("free_end", System.currentTimeMillis() - 1000).commit();
    }

    @Test public void deniedPermissionsStopTheStartThenGrantedStartStreamsAndStopEndsIt() {
        // With grant off, the start click must stop at the permission toast and must not create a
        // server.
        LanCamLauncher.grant = false;
        MainActivity a = LanCamLauncher.launch();
        click(a, "开启摄像头");
        assertEquals("需要相机和麦克风权限", ShadowToast.getTextOfLatestToast());
        assertNull(CamService.server());

        LanCamLauncher.grant = true;
        click(a, "开启摄像头");
        assertTrue(waitFor(() -> preview(a.getWindow().getDecorView()) != null, 15000));
        pump(2500);
        assertEquals("摄像头正在直播", text(a, "摄像头正在直播"));
        // The mode line must read rear · 640×480 · some fps, with anything allowed after the fps
        // figure.
        assertTrue(text(a, "作为 ").matches("作为 后置 · 640×480 · \\d+fps.*"));
        // The server is kept in a local variable so it can still be checked after
        // CamService.server() turns null on stop.
        CamServer server = CamService.server();
        assertEquals("网页观看：" + server.url(), text(a, "网页观看："));

        click(a, "停止摄像头");
        pump(1000);
        assertNull(CamService.server());
        assertFalse(server.isRunning());
        assertFalse(CamEngine.get(a).isRunning());
        assertEquals("摄像头未开启", text(a, "摄像头未开启"));
    }

    @Test public void switchingWhileLiveRestartsInTheNewModeAndDualNeedsPro() throws Exception {
        MainActivity a = startLive();
        click(a, "前置");
        // The engine must both report FRONT and be running again, so this checks a restart rather
        // than just a changed setting.
        assertTrue(waitFor(() -> CamEngine.get(a).mode() == CamEngine.Mode.FRONT && CamEngine.get(a).isRunning(), 5000));
        pump(2500);
        assertTrue(text(a, "作为 ").startsWith("作为 前置 · 640×480"));
        // After the switch, the front chip's background is palette colour 6 and the rear chip's is
        // palette colour 2.
        assertEquals(ThemeManager.color(a, 6), chipColor(a, "前置"));
        assertEquals(ThemeManager.color(a, 2), chipColor(a, "后置"));

        click(a, "前后双摄");
        // A free user's dual-camera click gives the Pro toast and opens the activation dialog, and
        // the running mode stays FRONT.
        assertEquals("双摄同时观看是 Pro 权益", ShadowToast.getTextOfLatestToast());
        assertNotNull(find(dialog(), "激活 LanCam Pro"));
        assertEquals(CamEngine.Mode.FRONT, CamEngine.get(a).mode());
    }

    @Test public void soundToggleTurnsMicCaptureOffAndOnWhileLive() {
        MainActivity a = startLive();
        CamEngine engine = CamEngine.get(a);
        // Waits until audio has produced at least one sequence number, so the frozen-counter check
        // below starts from a running counter.
        assertTrue(waitFor(() -> seq(engine) > 0, 3000));
        click(a, "声音：开");
        assertFalse(engine.isMic());
        // With the mic off the counter must not move: the value taken now must still hold after
        // 500 ms of pumping.
        long stopped = seq(engine);
        pump(500);
        assertEquals(stopped, seq(engine));
        click(a, "声音：关");
        assertTrue(engine.isMic());
        assertTrue(waitFor(() -> seq(engine) > stopped, 3000));
    }

    private static int chipColor(MainActivity a, String label) {
        // Reads the solid fill of the chip's GradientDrawable background; it throws
        // ClassCastException if the background is some other drawable type.
        return ((GradientDrawable) find(a, label).getBackground()).getColor().getDefaultColor();
    }

    /**
     * drainPcm writes into the one-element array, and this test reads it as a counter that grows
     * only while the mic captures.
     */
    private static long seq(CamEngine e) { long[] latest = new long[1]; e.drainPcm(0, latest); return latest[0]; }

    @Test public void copyAddressIsRefusedWhileOffAndCopiesTheUrlWhileLive() {
        MainActivity a = LanCamLauncher.launch();
        // Before the camera starts there is no address to copy, so only a toast appears.
        click(a, "复制地址");
        assertEquals("请先开启摄像头", ShadowToast.getTextOfLatestToast());
        click(a, "开启摄像头");
        assertTrue(waitFor(() -> CamService.server() != null && CamService.server().isRunning(), 10000));
        click(a, "复制地址");
        String url = ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        assertEquals(CamService.server().url(), url);
        assertTrue(url.matches("http://[0-9.]+:" + CamService.server().port() + "/"));
    }

    @Test public void usedUpFreeWindowRefusesTheStartAndTheStream() throws Exception {
        MainActivity a = startLive();
        // Logs in while the free window is still open, so the stream request below fails only
        // because of the window and not because of a missing session.
        String cookie = Http.login(CamService.server().port(), Prefs.get(a).camPassword());
        useUpFreeWindow(a);
        Http stream = Http.call("GET", CamService.server().port(), "/stream.mjpg", cookie, null);
        // The stream request with a valid cookie must get HTTP 402 once the window is used up.
        assertEquals(402, stream.code);
        click(a, "停止摄像头");
        pump(600);
        click(a, "开启摄像头");
        // A new start on the same day is refused with the upgrade toast, and one second later no
        // server exists.
        assertEquals("今日免费时长已用完，升级 Pro 可继续使用", ShadowToast.getTextOfLatestToast());
        pump(1000);
        assertNull(CamService.server());
    }
}
