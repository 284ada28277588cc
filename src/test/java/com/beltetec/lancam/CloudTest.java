/*
 * Tests for the features the app drives from a cloud config: the notice banner, Pro redemption and
 * purchase link, the server trial check with heartbeat, feedback, and update checks. Each test
 * writes a JSON (or deliberately broken) config to target/cloud/test-config.json and calls
 * CloudStandIn.start, which serves that file and appends the requests it receives to
 * test-records.log. The tests then assert on UI toasts and dialogs, on the URLs the app hands to
 * LanCamLauncher.browser, and on the request lines found in that log. A test may call cloud
 * several times to change the answers between steps.
 */
package com.beltetec.lancam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.LanCamLauncher.click;
import static stubs.LanCamLauncher.dialog;
import static stubs.LanCamLauncher.find;
import static stubs.LanCamLauncher.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.CloudStandIn;
import stubs.LanCamLauncher;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    /**
     * Both paths are relative to the working directory, and cloud() creates the shared
     * target/cloud folder before writing.
     */
    private static final Path CONFIG = Path.of("target/cloud/test-config.json");
    private static final Path RECORD = Path.of("target/cloud/test-records.log");

    @After public void end() { LanCamLauncher.killProcess(); }

    /** Serves config from the cloud stand-in, started once for all tests. */
    private static void cloud(String config) throws Exception {
        Files.createDirectories(CONFIG.getParent());
        Files.write(CONFIG, config.getBytes(StandardCharsets.UTF_8));
        // Called on every cloud() use; the first call starts the server, and later calls only
        // change the config file it serves.
        CloudStandIn.start(Path.of("target/cloud"), CONFIG, RECORD);
    }

    private static String record() throws Exception {
        // An absent log reads as empty, so contains() checks simply fail until the first request
        // has been recorded.
        return Files.exists(RECORD) ? new String(Files.readAllBytes(RECORD), StandardCharsets.UTF_8) : "";
    }

    /**
     * Compares only the most recent toast, so a toast shown earlier and then replaced no longer
     * matches.
     */
    private static boolean toast(String text) { return text.equals(ShadowToast.getTextOfLatestToast()); }

    @Test public void noticeBannerShowsTheConfigsNoticeAndOpensItsLink() throws Exception {
        cloud("{\"notice\":\"周末维护\",\"noticeUrl\":\"https://lancam.example/n\"}");
        MainActivity a = LanCamLauncher.launch();
        // The banner's text is the notice label, two spaces, then the config's notice text, and it
        // must become visible within 10 seconds.
        assertTrue(waitFor(() -> find(a, "公告  周末维护").getVisibility() == View.VISIBLE, 10000));
        click(a, "公告  周末维护");
        assertEquals("https://lancam.example/n", LanCamLauncher.browser.get(0));
        LanCamLauncher.killProcess();

        // An empty notice string must leave no banner at all: after two seconds no view whose text
        // starts with the notice label is found.
        cloud("{\"notice\":\"\"}");
        MainActivity b = LanCamLauncher.launch();
        LanCamLauncher.pump(2000);
        assertNull(find(b, "公告"));
    }

    @Test public void redeemChecksTheFormatThenTheLicenceServerRefusesAndPurchaseOpensTheConfigsUrl() throws Exception {
        cloud("{\"purchaseUrl\":\"https://shop.example/buy\"}");
        MainActivity a = LanCamLauncher.launch();
        click(a, "FREE");
        // Clicking the FREE badge opens the unlock dialog, and its title text includes this
        // phone's device code.
        assertTrue(find(dialog(), "Pro 解锁").getText().toString().contains(ProManager.get(a).deviceCode()));
        EditText code = (EditText) find(dialog(), "");
        code.setText("ab12cd");
        // The field upper-cases input and inserts a dash after every four characters, so ab12cd
        // becomes AB12-CD.
        assertEquals("AB12-CD", code.getText().toString());
        click(dialog(), "激活");
        // The local format check refuses a code shorter than three groups of four with a format
        // toast.
        assertTrue(toast("兑换码格式应为 XXXX-XXXX-XXXX"));
        code.setText("abcdefghjkmn");
        // Twelve letters give three complete groups, so this code passes the format check and is
        // sent to the licence server.
        assertEquals("ABCD-EFGH-JKMN", code.getText().toString());
        click(dialog(), "激活");
        // The server refuses the code; the badge still reads FREE and isPro stays false.
        assertTrue(waitFor(() -> toast("兑换码无效或已被使用"), 10000));
        assertFalse(ProManager.get(a).isPro());
        assertEquals("FREE", LanCamLauncher.text(a, "FREE"));
        click(dialog(), "还没有兑换码？去购买");
        assertTrue(waitFor(() -> !LanCamLauncher.browser.isEmpty(), 10000));
        assertEquals("https://shop.example/buy", LanCamLauncher.browser.get(0));
    }

    @Test public void trialServerAnswersNotActiveAndHeartbeatReportsTheCameraStart() throws Exception {
        cloud("{}");
        MainActivity a = CameraTest.startLive();
        // A last_check value above zero shows the trial check has finished, so the isActive and
        // isPro results below are final and not still pending.
        assertTrue(waitFor(() -> a.getSharedPreferences("lancam_server_trial", Context.MODE_PRIVATE).getLong("last_check", 0) > 0, 10000));
        assertFalse(ServerTrial.isActive(a));
        assertFalse(ProManager.get(a).isPro());
        String device = ProManager.get(a).deviceCode();
        assertTrue(waitFor(() -> {
            // Each log line is the request path, a space, then the JSON body; the heartbeat body
            // starts with the deviceCode field.
            try { return record().contains("/lancam/api/heartbeat {\"deviceCode\":\"" + device + "\""); } catch (Exception e) { return false; }
        }, 10000));
        assertTrue(record().contains("\"versionCode\":11"));
    }

    @Test public void feedbackRefusesEmptyTextAndSendsTheRest() throws Exception {
        cloud("{}");
        MainActivity a = LanCamLauncher.launch();
        click(a, "设置");
        click(dialog(), "意见反馈");
        Activity feedback = LanCamLauncher.activities.get(LanCamLauncher.activities.size() - 1).get();
        assertTrue(feedback instanceof FeedbackActivity);
        click(feedback, "发送");
        // Sending with the text field empty gives only a prompt toast and keeps the screen open.
        assertTrue(toast("请输入反馈内容"));
        ((EditText) find(feedback, "")).setText("画面偶尔卡顿");
        click(feedback, "发送");
        assertTrue(waitFor(() -> toast("感谢反馈，已发送"), 10000));
        // On success the feedback screen closes; either state is accepted, because a finishing
        // activity may or may not be destroyed yet.
        assertTrue(feedback.isFinishing() || feedback.isDestroyed());
        // The whole body is matched in order: device code, version name, version code, then the
        // text that was typed.
        assertTrue(record().contains("/lancam/api/feedback {\"deviceCode\":\"" + ProManager.get(a).deviceCode() + "\",\"versionName\":\"1.0.10\",\"versionCode\":11,\"content\":\"画面偶尔卡顿\"}"));
    }

    @Test public void updateCheckOffersANewerVersionSaysWhenCurrentAndTellsAFailure() throws Exception {
        cloud("{\"versionCode\":12,\"versionName\":\"1.0.11\",\"updateUrl\":\"https://lancam.example/lancam.apk\"}");
        MainActivity a = LanCamLauncher.launch();
        click(a, "设置");
        View settings = dialog();
        click(settings, "检查更新");
        // A newer versionCode in the config (12, above the app's 11 that the heartbeat and
        // feedback logs show) brings up an alert dialog within 10 seconds.
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本 1.0.11", shadowOf(offer).getTitle().toString());
        // The positive button hands updateUrl to LanCamLauncher.browser.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        LanCamLauncher.pump(100);
        assertEquals("https://lancam.example/lancam.apk", LanCamLauncher.browser.get(0));

        cloud("{\"versionCode\":11,\"versionName\":\"1.0.10\"}");
        click(settings, "检查更新");
        // With an equal versionCode no dialog appears, only the already-latest toast.
        assertTrue(waitFor(() -> toast("已是最新版本"), 10000));

        // A config that is not JSON makes the check fail, and the failure toast appears.
        cloud("not json");
        click(settings, "检查更新");
        assertTrue(waitFor(() -> toast("检查更新失败，请稍后重试"), 10000));
    }
}
