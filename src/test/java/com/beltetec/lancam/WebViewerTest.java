/*
 * Tests the camera's web viewer end to end under Robolectric: CameraTest.startLive brings the
 * camera up, then each test reaches the app's own HTTP server on its port. The first test covers
 * login, logout and the lockout after repeated wrong passwords. The second test covers the single
 * stream slot, JPEG frames, the status JSON, audio in both directions, and the page's talk button
 * run in Rhino against the BROWSER fakes.
 */
package com.beltetec.lancam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static stubs.LanCamLauncher.click;
import static stubs.LanCamLauncher.dialog;
import static stubs.LanCamLauncher.pump;
import static stubs.LanCamLauncher.text;
import static stubs.LanCamLauncher.waitFor;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import stubs.LanCamLauncher;

@RunWith(RobolectricTestRunner.class)
public class WebViewerTest {
    /**
     * killProcess destroys services and activities and clears the Prefs, ProManager and CamEngine
     * singletons, so each test starts the app afresh.
     */
    @After public void end() { LanCamLauncher.killProcess(); }

    @Test public void loginWithTheRightPasswordOpensTheViewerAndWrongOnesCountDownToALock() throws Exception {
        MainActivity a = CameraTest.startLive();
        int port = CamService.server().port();
        // With no cookie, the API answers with a JSON error, audio answers 401, and the root page
        // serves the login form instead of the viewer.
        assertEquals("{\"error\":\"unauthorized\"}", Http.call("GET", port, "/api/status", null, null).body());
        assertEquals(401, Http.call("GET", port, "/api/audio", null, null).code);
        assertTrue(Http.call("GET", port, "/", null, null).body().contains("action=\"/login\""));

        String cookie = Http.login(port, Prefs.get(a).camPassword());
        assertTrue(cookie.startsWith("lc_session="));
        assertTrue(Http.call("GET", port, "/", cookie, null).body().contains("/stream.mjpg"));
        // Logging out redirects with 302 and expires the session cookie with Max-Age=0.
        Http logout = Http.call("GET", port, "/logout", cookie, null);
        assertEquals(302, logout.code);
        assertTrue(logout.header("Set-Cookie").contains("Max-Age=0"));

        // Each wrong password answers with the attempts left, counting 4 down to 1; the fifth
        // wrong one reports the five-minute lock.
        for (int left = 4; left >= 1; left--) {
            assertTrue(Http.call("POST", port, "/login", null, "password=000000").body().contains("还可尝试 " + left + " 次"));
        }
        assertTrue(Http.call("POST", port, "/login", null, "password=000000").body().contains("已锁定 5 分钟"));
        // Once locked, even the right password gets a 200 page with the too-many-attempts text
        // rather than a session.
        Http locked = Http.call("POST", port, "/login", null, "password=" + Prefs.get(a).camPassword());
        assertEquals(200, locked.code);
        assertTrue(locked.body().contains("尝试次数过多"));
    }

    @Test public void oneFreeStreamAtATimeAndItsFramesStatusSoundAndTalkReachTheBrowserAndThePhone() throws Exception {
        MainActivity a = CameraTest.startLive();
        int port = CamService.server().port();
        String cookie = Http.login(port, Prefs.get(a).camPassword());

        // The held connection occupies the only free stream, so a second stream request gets 429.
        HttpURLConnection first = Http.holdStream(port, cookie);
        assertEquals(429, Http.call("GET", port, "/stream.mjpg", cookie, null, 100).code);
        // The status line must still show one viewer after the access password is regenerated
        // twice, so the open stream survives regeneration.
        for (int refresh = 0; refresh < 2; refresh++) { click(a, "设置"); click(dialog(), "重新生成访问密码"); }
        assertTrue(text(a, "作为 ").endsWith(" · 1 位观看"));
        first.disconnect();
        // waitFor pumps the host in 50 ms steps until the server counts no viewers, so the next
        // stream request is not refused with 429.
        assertTrue(waitFor(() -> CamService.server().viewers() == 0, 5000));
        Http stream = Http.call("GET", port, "/stream.mjpg", cookie, null, 200_000);
        assertTrue(stream.conn.getContentType().startsWith("multipart/x-mixed-replace; boundary=lancamframe"));
        // ISO-8859-1 maps each byte to one char, so 0xFF 0xD8 (the JPEG start marker) can be
        // matched as text after the part headers.
        String parts = new String(stream.bytes, StandardCharsets.ISO_8859_1);
        assertTrue(parts.startsWith("--lancamframe\r\nContent-Type: image/jpeg\r\nContent-Length: "));
        assertTrue(parts.contains("\r\n\r\n\u00ff\u00d8"));
        Http frame = Http.call("GET", port, "/frame.jpg", cookie, null);
        assertEquals("image/jpeg", frame.conn.getContentType());
        assertEquals((byte) 0xff, frame.bytes[0]);
        assertEquals(200, Http.call("GET", port, "/snapshot.jpg", cookie, null).code);

        JSONObject status = new JSONObject(Http.call("GET", port, "/api/status", cookie, null).body());
        assertEquals("BACK", status.getString("mode"));
        // 640 is the first preview size that CameraStandIn reports.
        assertEquals(640, status.getInt("width"));
        assertEquals(false, status.getBoolean("pro"));
        assertTrue(status.getLong("remainingSeconds") > 3000);
        assertEquals(Prefs.get(a).name(), status.getString("name"));

        // Half a second of pumping lets captured sound build up before it is read.
        pump(500);
        Http sound = Http.call("GET", port, "/api/audio?since=0", cookie, null);
        long seq = Long.parseLong(sound.header("X-Audio-Seq"));
        // X-Audio-Seq is the running byte count, so a read from 0 returns at most seq bytes; at
        // least one nonzero byte shows the buffer is not silence.
        assertTrue(sound.bytes.length > 0 && sound.bytes.length <= seq);
        boolean tone = false;
        for (byte b : sound.bytes) tone |= b != 0;
        assertTrue(tone);
        Http next = Http.call("GET", port, "/api/audio?since=" + seq, cookie, null);
        // Reading from the previous seq must return exactly the bytes added since then, with no
        // gap or overlap.
        assertEquals(Long.parseLong(next.header("X-Audio-Seq")) - seq, next.bytes.length);

        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // The listener collects every buffer the phone's AudioTrack plays.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
        byte[] talk = new byte[3200];
        // The talk bytes follow the pattern i*7, wrapped to a byte, so a reordered or dropped
        // chunk breaks the equality below.
        for (int i = 0; i < talk.length; i++) talk[i] = (byte) (i * 7);
        assertEquals(200, Http.call("POST", port, "/api/talk", cookie, talk, 100).code);
        assertArrayEquals(talk, played.toByteArray());

        // The page's own talk button: a press let go before the browser grants the mic captures nothing.
        String page = Http.call("GET", port, "/", cookie, null).body();
        try (Context js = Context.enter()) {
            js.setLanguageVersion(Context.VERSION_ES6);
            Scriptable browser = js.initStandardObjects();
            // BROWSER defines the globals the script needs; the script text starts 8 chars (the
            // length of "<script>") after its tag.
            js.evaluateString(browser, BROWSER + page.substring(page.indexOf("<script>") + 8, page.indexOf("</script>")), "viewer", 1, null);
            // A tap: press, then release before grant is called, so getUserMedia's promise is
            // still pending.
            js.evaluateString(browser, "els.talk.on.pointerdown(press); els.talk.on.pointerup()", "tap", 1, null);
            js.evaluateString(browser, "grant(mic)", "granted", 1, null);
            // A grant arriving after the release must stop its track at once and build no audio
            // node, leaving the idle label.
            assertEquals("1 null 按住对讲", Context.toString(js.evaluateString(browser, "stopped + ' ' + node + ' ' + els.talk.textContent", "state", 1, null)));
            js.evaluateString(browser, "els.talk.on.pointerdown(press); grant(mic)", "hold", 1, null);
            // Held through the grant, the press keeps the track running and builds a node, and the
            // button shows its release label.
            assertEquals("1 true 松开停止对讲", Context.toString(js.evaluateString(browser, "stopped + ' ' + !!node + ' ' + els.talk.textContent", "state", 1, null)));
            js.evaluateString(browser, "els.talk.on.pointerup()", "release", 1, null);
            // Releasing stops the second track and disconnects the node, which nulls it.
            assertEquals("2 null", Context.toString(js.evaluateString(browser, "stopped + ' ' + node", "state", 1, null)));
        }
    }

    /** What the viewer page's script needs of a browser: its elements, a mic granted when the test says, sound nodes. */
    private static final String BROWSER = """
        var els = {}, grant = null, node = null, stopped = 0, press = {preventDefault: function () {}, pointerId: 1};
        var document = {getElementById: function (id) {
            return els[id] || (els[id] = {style: {}, on: {}, addEventListener: function (t, f) { this.on[t] = f; }, setPointerCapture: function () {}});
        }};
        var mic = {getTracks: function () { return [{stop: function () { stopped++; }}]; }};
        var navigator = {mediaDevices: {getUserMedia: function () { return new Promise(function (r) { grant = r; }); }}};
        var window = {AudioContext: function () {
            this.createMediaStreamSource = function () { return {connect: function () {}}; };
            this.createScriptProcessor = function () { return node = {connect: function () {}, disconnect: function () { node = null; }}; };
            this.close = function () {};
        }};
        function fetch() { return new Promise(function () {}); }
        function setInterval() {}
        """;
}
