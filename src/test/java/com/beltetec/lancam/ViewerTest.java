/*
 * End-to-end tests of watching a live camera from this same phone. watch follows the manual-add
 * path: IP dialog, then password dialog, then the ViewerActivity that is launched. Once connected,
 * the viewer must show frames, a status line, and this phone's playback and talk audio. Failure
 * states must show their own messages: a wrong password with attempts left, a full viewer slot, a
 * used-up free window, and a server whose camera is stopped. The home camera is started with
 * CameraTest.startLive, and extra streams or servers are opened directly through Http and
 * CamServer.
 */
package com.beltetec.lancam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static stubs.LanCamLauncher.click;
import static stubs.LanCamLauncher.dialog;
import static stubs.LanCamLauncher.find;
import static stubs.LanCamLauncher.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioTrack;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import stubs.LanCamLauncher;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
    @After public void end() { LanCamLauncher.killProcess(); }

    /** Adds the camera by typed address and enters the password, as a user does. */
    private static Activity watch(MainActivity home, String address, String password) {
        // Each call first presses Next with the field empty and expects the prompt to enter an IP,
        // so every use also checks that an empty address is refused.
        click(home, "手动添加 IP");
        click(dialog(), "下一步");
        assertEquals("请输入 IP", ShadowToast.getTextOfLatestToast());
        ((EditText) find(dialog(), "")).setText(address);
        click(dialog(), "下一步");
        ((EditText) find(dialog(), "")).setText(password);
        click(dialog(), "观看");
        LanCamLauncher.pump(200);
        // The viewer opened by the Watch button is the newest entry in LanCamLauncher.activities.
        Activity viewer = LanCamLauncher.activities.get(LanCamLauncher.activities.size() - 1).get();
        assertTrue(viewer instanceof ViewerActivity);
        return viewer;
    }

    private static boolean shows(Activity a, String text) { return find(a, text) != null; }

    @Test public void typedAddressOpensTheViewerWithThatCamerasFramesAndStatus() {
        MainActivity home = CameraTest.startLive();
        int port = CamService.server().port();
        click(home, "手动添加 IP");
        ((EditText) find(dialog(), "")).setText("127.0.0.1:" + port);
        click(dialog(), "下一步");
        ((EditText) find(dialog(), "")).setText("12345");
        click(dialog(), "观看");
        // A five-digit password is refused by a toast before any viewer opens.
        assertEquals("请输入 6 位访问密码", ShadowToast.getTextOfLatestToast());
        Activity viewer = watch(home, "127.0.0.1:" + port, Prefs.get(home).camPassword());
        Intent extras = viewer.getIntent();
        // The typed host:port text is split into separate host and port extras.
        assertEquals("127.0.0.1", extras.getStringExtra("host"));
        assertEquals(port, extras.getIntExtra("port", 0));
        // The status line starts with the free tier and 640×480, and frame() must find a
        // 640-pixel-wide bitmap.
        assertTrue(waitFor(() -> shows(viewer, "FREE · 640×480 · ") && frame(viewer), 10000));

        // Sound plays the camera's tone on this phone; held talk reaches the camera's speaker.
        Map<AudioTrack, Integer> played = new ConcurrentHashMap<>();
        // Counts the bytes written to each AudioTrack, so the number of keys equals the number of
        // tracks that have played.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.merge(track, data.length, Integer::sum));
        click(viewer, "开启声音");
        // Turning sound on must give one track with more than 16000 bytes.
        assertTrue(waitFor(() -> played.size() == 1 && played.values().iterator().next() > 16000, 5000));
        find(viewer, "按住对讲").dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Holding the talk button makes a second track play, because the camera side in this
        // process plays the talk audio.
        assertTrue(waitFor(() -> played.size() == 2, 5000));
        // While held, the button's label changes to the release text, so the ACTION_UP goes to the
        // view found under that label.
        find(viewer, "松开停止对讲").dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private static boolean frame(Activity viewer) {
        // The video ImageView is taken as the first child of the parent that holds the connecting
        // label, so this depends on that layout order.
        ImageView image = (ImageView) ((ViewGroup) find(viewer, "正在连接摄像头…").getParent()).getChildAt(0);
        return image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 640;
    }

    @Test public void wrongPasswordFullViewerSlotOfflineCameraAndUsedUpFreeTimeAreTold() throws Exception {
        MainActivity home = CameraTest.startLive();
        int port = CamService.server().port();
        Activity wrong = watch(home, "127.0.0.1:" + port, "000000");
        // One wrong password leaves four attempts, and the viewer says so.
        assertTrue(waitFor(() -> shows(wrong, "密码不正确，还可尝试 4 次"), 5000));

        // A stream held open with a valid session takes a viewer slot, so the next viewer is told
        // the slots are full; disconnecting frees it.
        HttpURLConnection taken = Http.holdStream(port, Http.login(port, Prefs.get(home).camPassword()));
        Activity full = watch(home, "127.0.0.1:" + port, Prefs.get(home).camPassword());
        assertTrue(waitFor(() -> shows(full, "观看人数已满"), 5000));
        taken.disconnect();

        // With the free window used up, a correct password still brings the viewer's notice that
        // free time is over.
        CameraTest.useUpFreeWindow(home);
        Activity expired = watch(home, "127.0.0.1:" + port, Prefs.get(home).camPassword());
        assertTrue(waitFor(() -> shows(expired, "今日免费观看时长已到"), 5000));

        // A second server on the same engine is built before the camera stops; once started it
        // answers while the engine is stopped, so the viewer reports the camera as off.
        CamServer offline = new CamServer(RuntimeEnvironment.getApplication(), CamEngine.get(home));
        click(home, "停止摄像头");
        LanCamLauncher.pump(800);
        assertTrue(offline.start());
        try {
            Activity dark = watch(home, "127.0.0.1:" + offline.port(), Prefs.get(home).camPassword());
            assertTrue(waitFor(() -> shows(dark, "摄像头未开启"), 5000));
        } finally {
            // Stopped in finally so the extra server's port is released even if the assertion
            // fails.
            offline.stop();
        }
    }
}
