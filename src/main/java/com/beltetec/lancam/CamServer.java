/*
 * Runs a small HTTP/1.1 server for the camera on the first free port from 8090 to 8097, with one
 * thread for each connection. Every page except login is gated by a session cookie, which is
 * issued once the posted password matches the one from Prefs. readRequest parses each request,
 * handle dispatches it by path, and respond writes the status line, fixed headers and body. Video
 * comes from CamEngine.latestFrame, either as single JPEGs or as an MJPEG stream, and audio flows
 * both ways as 16 kHz PCM through drainPcm and playPcm. Client threads share the viewer count
 * under viewerLock, the per-IP failure and lockout maps, and the running flag that start and stop
 * toggle.
 */
package com.beltetec.lancam;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class CamServer {
    /**
     * Called with the new count each time a stream starts or ends, on that client's thread and
     * while viewerLock is held.
     */
    public interface Listener { void onViewers(int count); }
    /**
     * Used both in the multipart Content-Type header and before every part in stream, so the two
     * places always agree.
     */
    private static final String BOUNDARY = "lancamframe";

    private final Context app;
    private final CamEngine camera;
    /**
     * Created once per instance as the 32 hex characters of a random UUID without dashes, and
     * every successful login gets the same value. stop and start do not change it, so cookies stay
     * valid across a restart of the same CamServer.
     */
    private final String session = UUID.randomUUID().toString().replace("-", "");
    /**
     * Set only in start and cleared in stop; acceptLoop blocks on it.
     */
    private ServerSocket server;
    private volatile Listener listener;
    /**
     * Volatile because client threads and callers on other threads read these without locking.
     */
    private volatile int port;
    private volatile int viewers;
    private volatile boolean running;
    /**
     * Keyed by the client IP string: the number of consecutive wrong passwords, reset on success
     * or when a lockout begins.
     */
    private final Map<String,Integer> failures = new ConcurrentHashMap<>();
    /**
     * Epoch milliseconds until which login POSTs from that IP are refused.
     */
    private final Map<String,Long> blocked = new ConcurrentHashMap<>();
    /**
     * Makes the limit check and the increment in stream one step, so two streams opening at once
     * cannot both pass a limit of 1.
     */
    private final Object viewerLock = new Object();

    /**
     * Keeps the application context rather than the caller's context, so the server does not hold
     * a shorter-lived context.
     */
    public CamServer(Context context, CamEngine camera) { this.app = context.getApplicationContext(); this.camera = camera; }
    public void setListener(Listener listener) { this.listener = listener; }
    public int port() { return port; }
    public int viewers() { return viewers; }
    /**
     * Read fresh on every call, so a changed password applies to the next login attempt, while
     * already issued cookies stay valid because they do not depend on it.
     */
    public String password() { return Prefs.get(app).camPassword(); }
    public boolean isRunning() { return running; }

    /** Prefer the Wi-Fi-transport IPv4, then WifiManager's address, then any up non-loopback interface (wlan/ap/eth first). */
    public String localIp() {
        // Each of the three strategies sits in its own try, so an exception or a miss in one falls
        // through to the next.
        try {
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network net = cm == null ? null : cm.getActiveNetwork();
            NetworkCapabilities caps = net == null ? null : cm.getNetworkCapabilities(net);
            // Used only when the active network is Wi-Fi; the first non-loopback IPv4 on its link
            // is returned.
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                LinkProperties link = cm.getLinkProperties(net);
                if (link != null) {
                    for (LinkAddress address : link.getLinkAddresses()) {
                        InetAddress a = address.getAddress();
                        if (a instanceof Inet4Address && !a.isLoopbackAddress()) return a.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {}
        try {
            WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                int ip = wm.getConnectionInfo().getIpAddress();
                // The int holds the address with the first octet in the lowest byte, so 0x0101A8C0
                // prints as 192.168.1.1. Zero means no address, which falls through to the
                // interface scan.
                if (ip != 0) return String.format(Locale.US, "%d.%d.%d.%d", ip & 0xff, (ip >> 8)&0xff, (ip >> 16)&0xff, (ip>>24)&0xff);
            }
        } catch (Exception ignored) {}
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            String fallback = "";
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface intf = interfaces.nextElement();
                if (!intf.isUp() || intf.isLoopback()) continue;
                String name = intf.getName() == null ? "" : intf.getName();
                // An IPv4 on an interface named wlan*, ap* or eth* is returned at once; otherwise
                // the first IPv4 seen elsewhere is kept. For example, rmnet0 listed before wlan0
                // still yields wlan0's address.
                boolean likelyLan = name.startsWith("wlan") || name.startsWith("ap") || name.startsWith("eth");
                Enumeration<InetAddress> addresses = intf.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress a = addresses.nextElement();
                    if (!(a instanceof Inet4Address) || a.isLoopbackAddress()) continue;
                    String ip = a.getHostAddress();
                    if (likelyLan) return ip;
                    if (fallback.isEmpty()) fallback = ip;
                }
            }
            if (!fallback.isEmpty()) return fallback;
        } catch (Exception ignored) {}
        return "";
    }

    /**
     * Empty until the first successful start. stop does not reset port, so afterwards this still
     * returns the old address.
     */
    public String url() { return port > 0 ? "http://" + localIp() + ":" + port + "/" : ""; }

    /**
     * Synchronized with stop, and it returns true at once while already running.
     */
    public synchronized boolean start() {
        if (running) return true;
        ProManager pro = ProManager.get(app);
        // Called on every start for non-Pro users, before any port is tried and even if binding
        // then fails.
        if (!pro.isPro()) Prefs.get(app).ensureDailyFreeTrial();
        // Tries eight ports, 8090 to 8097, binding each to the wildcard address (a null
        // InetAddress). The first success wins, and false is returned only if all eight throw.
        // setReuseAddress comes before bind so a port still in TIME_WAIT can be bound again.
        for (int p = 8090; p < 8098; p++) {
            try {
                ServerSocket s = new ServerSocket();
                s.setReuseAddress(true);
                s.bind(new InetSocketAddress((InetAddress) null, p));
                // The fields are assigned before the thread starts, so acceptLoop sees a non-null
                // server and running true.
                server = s; port = p; running = true;
                new Thread(this::acceptLoop, "lancam-http").start();
                return true;
            } catch (Exception ignored) {}
        }
        return false;
    }

    public synchronized void stop() {
        // Closing the socket makes the blocked accept throw; acceptLoop then sees running false
        // and exits. Open streams end at their next loop check.
        running = false;
        try { if (server != null) server.close(); } catch (Exception ignored) {}
        server = null;
    }

    /**
     * Returns -1 for unlimited (Pro); otherwise whole seconds rounded down and clamped at 0, so
     * 90500 ms gives 90. stream and the page treat 0 as expired.
     */
    public long remainingSeconds() {
        ProManager pro = ProManager.get(app);
        if (pro.isPro()) return -1;
        return Math.max(0, Prefs.get(app).freeRemainingMs()/1000L);
    }

    /**
     * Every accepted socket gets its own thread, with no pool or cap. An accept error while
     * running is ignored and the loop retries; after stop the loop breaks.
     */
    private void acceptLoop() {
        while (running) {
            try {
                Socket client = server.accept();
                new Thread(() -> { try { handle(client); } catch (Throwable ignored) {} }, "lancam-http-client").start();
            } catch (Exception e) { if (!running) break; }
        }
    }

    /**
     * try-with-resources closes the socket after every reply, including streams. The 20-second
     * read timeout bounds how long a client can hold the thread before sending headers and body.
     */
    private void handle(Socket socket) {
        try (Socket client = socket) {
            client.setSoTimeout(20000);
            InputStream in = new BufferedInputStream(client.getInputStream());
            Request req = readRequest(in);
            // Null means the peer closed early, the headers were too large, the request line was
            // malformed or Content-Length was out of range; the connection is dropped without a
            // reply.
            if (req == null) return;
            String ip = client.getInetAddress().getHostAddress();
            // Answered before the auth check, so a browser's icon request never receives the login
            // page.
            if ("/favicon.ico".equals(req.path)) { respond(client, 204, "text/plain", new byte[0], ""); return; }
            if ("/login".equals(req.path) && "GET".equals(req.method)) { respondHtml(client, loginHtml("")); return; }
            if ("/login".equals(req.path) && "POST".equals(req.method)) {
                // The lockout is checked before the password, so even the right password is
                // refused until the deadline passes.
                long until = blocked.getOrDefault(ip, 0L);
                if (System.currentTimeMillis() < until) { respondHtml(client, loginHtml("尝试次数过多，请 5 分钟后再试")); return; }
                String supplied = formValue(new String(req.body, StandardCharsets.UTF_8), "password");
                if (password().equals(supplied)) {
                    failures.remove(ip); blocked.remove(ip);
                    // A successful login clears this IP's counters and redirects to / with an
                    // HttpOnly, SameSite=Strict session cookie.
                    respond(client, 302, "text/plain", new byte[0], "Set-Cookie: lc_session=" + session + "; Path=/; HttpOnly; SameSite=Strict\r\nLocation: /\r\n");
                } else {
                    // The fifth wrong password in a row locks the IP for 300000 ms (five minutes)
                    // and resets its count, allowing five more tries afterwards. After the third
                    // failure the message reports 5 - 3 = 2 tries left.
                    int count = failures.merge(ip, 1, Integer::sum);
                    if (count >= 5) { blocked.put(ip, System.currentTimeMillis() + 300000L); failures.remove(ip); respondHtml(client, loginHtml("密码错误次数过多，已锁定 5 分钟")); }
                    else respondHtml(client, loginHtml("密码不正确，还可尝试 " + (5 - count) + " 次"));
                }
                return;
            }
            // Unauthorized /api/ calls get a JSON 401 that fetch can detect. Other paths get the
            // login page with status 200, not a redirect.
            if (!authorized(req)) { if (req.path.startsWith("/api/")) respond(client, 401, "application/json", "{\"error\":\"unauthorized\"}".getBytes(StandardCharsets.UTF_8), "Cache-Control: no-store\r\n"); else respondHtml(client, loginHtml("")); return; }
            if ("/".equals(req.path) || "/view".equals(req.path)) { respondHtml(client, viewerHtml()); return; }
            // Clears the cookie in the browser only; the server token stays the same.
            if ("/logout".equals(req.path)) { respond(client, 302, "text/plain", new byte[0], "Set-Cookie: lc_session=; Path=/; Max-Age=0\r\nLocation: /login\r\n"); return; }
            // Both paths serve the newest frame, or 404 while the camera has produced none.
            if ("/frame.jpg".equals(req.path) || "/snapshot.jpg".equals(req.path)) {
                byte[] frame = camera.latestFrame();
                if (frame == null) respond(client, 404, "text/plain", new byte[0], "Cache-Control: no-store\r\n"); else respond(client, 200, "image/jpeg", frame, "Cache-Control: no-store\r\n");
                return;
            }
            if ("/stream.mjpg".equals(req.path)) { stream(client); return; }
            if ("/api/status".equals(req.path)) { respond(client, 200, "application/json; charset=utf-8", statusJson().getBytes(StandardCharsets.UTF_8), "Cache-Control: no-store\r\n"); return; }
            if ("/api/audio".equals(req.path)) {
                // A missing or non-numeric since becomes 0. drainPcm fills latest[0], which goes
                // back in X-Audio-Seq and is sent as the next since by the page. The chunk may be
                // empty.
                long since = parseLong(query(req.query, "since"), 0L);
                long[] latest = new long[1];
                byte[] chunk = camera.drainPcm(since, latest);
                respond(client, 200, "audio/L16;rate=16000;channels=1", chunk, "X-Audio-Seq: " + latest[0] + "\r\nCache-Control: no-store\r\n");
                return;
            }
            if ("/api/talk".equals(req.path) && "POST".equals(req.method)) {
                // Browser sends mono 16-bit little-endian PCM at 16 kHz. Cap upload to avoid memory abuse.
                if (req.body.length > 0 && req.body.length <= 65536) camera.playPcm(req.body);
                respond(client, 200, "application/json", "{\"ok\":true}".getBytes(StandardCharsets.UTF_8), "Cache-Control: no-store\r\n");
                return;
            }
            // Any other path, or a method not matched above, ends here.
            respond(client, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8), "");
        } catch (Exception ignored) {}
    }

    /**
     * A failing put is ignored, so a partial object can be returned. passwordRequired is always
     * true.
     */
    private String statusJson() {
        JSONObject j = new JSONObject();
        try {
            j.put("name", Prefs.get(app).name());
            j.put("mode", camera.mode().name());
            j.put("mic", camera.isMic());
            j.put("running", camera.isRunning());
            j.put("width", camera.width());
            j.put("height", camera.height());
            j.put("fps", camera.fps());
            j.put("pro", ProManager.get(app).isPro());
            j.put("remainingSeconds", remainingSeconds());
            j.put("viewers", viewers);
            j.put("passwordRequired", true);
        } catch (Exception ignored) {}
        return j.toString();
    }

    private void stream(Socket client) throws Exception {
        // The checks run in order: camera offline gives 503, no free time gives 402, and a full
        // viewer slot gives 429 (4 viewers for Pro, 1 otherwise).
        if (!camera.isRunning()) { respond(client, 503, "text/plain", "camera offline".getBytes(StandardCharsets.UTF_8), ""); return; }
        if (remainingSeconds() == 0) { respond(client, 402, "text/plain", "free session expired".getBytes(StandardCharsets.UTF_8), ""); return; }
        boolean pro = ProManager.get(app).isPro();
        synchronized (viewerLock) {
            if (viewers >= (pro ? 4 : 1)) { respond(client, 429, "text/plain", "viewer limit".getBytes(StandardCharsets.UTF_8), ""); return; }
            viewers++; notifyViewers();
        }
        try {
            // The read timeout is turned off because this connection only writes and may last
            // indefinitely.
            client.setSoTimeout(0);
            OutputStream out = client.getOutputStream();
            // No Content-Length, because the body has no end; the stream ends when the connection
            // closes.
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=" + BOUNDARY + "\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            // Ends on stop, when free time reaches 0, or when a write throws after the viewer
            // leaves. The 60 ms sleep caps output near 16 frames per second, and the same frame is
            // re-sent if the camera has not produced a new one.
            while (running && remainingSeconds() != 0) {
                byte[] frame = camera.latestFrame();
                if (frame != null) {
                    out.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + frame.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    out.write(frame); out.write("\r\n".getBytes(StandardCharsets.US_ASCII)); out.flush();
                }
                try { Thread.sleep(60); } catch (InterruptedException e) { break; }
            }
        } catch (Exception ignored) {
        } finally { synchronized (viewerLock) { viewers = Math.max(0, viewers - 1); notifyViewers(); } }
    }

    /**
     * Copies the volatile field first, so a concurrent setListener(null) cannot cause a null call
     * between the check and the call.
     */
    private void notifyViewers() { Listener l = listener; if (l != null) l.onViewers(viewers); }

    /**
     * The defaults apply where the request gives no value.
     */
    private static final class Request { String method="GET", path="/", query=""; byte[] body = new byte[0]; final Map<String,String> headers = new HashMap<>(); }

    private static Request readRequest(InputStream in) throws IOException {
        ByteArrayOutputStream headers = new ByteArrayOutputStream();
        // state counts progress through CRLF CRLF: "\r\n\r\n" moves it 0→1→2→3→4. Any other byte,
        // including a second '\r' in state 1, resets it to 0.
        int state = 0;
        while (state < 4) {
            int c = in.read();
            if (c < 0) return null;
            headers.write(c);
            if ((state == 0 || state == 2) && c == '\r') state++;
            else if ((state == 1 || state == 3) && c == '\n') state++;
            else state = 0;
            // Headers over 65536 bytes end the request.
            if (headers.size() > 65536) return null;
        }
        // ISO-8859-1 maps every byte to exactly one char, so splitting on CRLF loses nothing.
        String text = headers.toString(StandardCharsets.ISO_8859_1);
        String[] lines = text.split("\r\n");
        if (lines.length == 0) return null;
        // Needs at least a method and a target; the HTTP version is ignored.
        String[] first = lines[0].split(" ");
        if (first.length < 2) return null;
        Request r = new Request();
        // Uppercased so that "post" still matches "POST" in handle.
        r.method = first[0].toUpperCase(Locale.ROOT);
        String target = first[1];
        int q = target.indexOf('?');
        r.path = q >= 0 ? target.substring(0, q) : target;
        r.query = q >= 0 ? target.substring(q + 1) : "";
        for (int i = 1; i < lines.length; i++) {
            // Names are stored in lower case and a repeated header keeps its last value. Lines
            // with no colon, or starting with one, are skipped.
            int colon = lines[i].indexOf(':'); if (colon <= 0) continue;
            r.headers.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT), lines[i].substring(colon + 1).trim());
        }
        // A missing or unparsable length means no body; a negative length or one over 131072
        // rejects the request.
        int len = 0; try { len = Integer.parseInt(r.headers.getOrDefault("content-length", "0")); } catch (Exception ignored) {}
        if (len < 0 || len > 131072) return null;
        byte[] body = new byte[len]; int off = 0;
        // If the stream ends early the body stays full length, with zeros in the unread tail.
        while (off < len) { int n = in.read(body, off, len-off); if (n < 0) break; off += n; }
        r.body = body;
        return r;
    }

    /**
     * Content-Length always matches body. Extra headers are appended raw before the blank line, so
     * each must end with CRLF.
     */
    private static void respond(Socket client, int status, String type, byte[] body, String headers) throws IOException {
        OutputStream out = client.getOutputStream();
        // Any status not listed, such as 204, 404 or 503, is sent with the phrase Error.
        String reason = status == 200 ? "OK" : status == 302 ? "Found" : status == 401 ? "Unauthorized" : status == 402 ? "Payment Required" : status == 429 ? "Too Many Requests" : "Error";
        StringBuilder h = new StringBuilder();
        h.append("HTTP/1.1 ").append(status).append(" ").append(reason).append("\r\n");
        h.append("Content-Type: ").append(type).append("\r\n");
        h.append("Content-Length: ").append(body.length).append("\r\n");
        h.append("X-Content-Type-Options: nosniff\r\nX-Frame-Options: DENY\r\nReferrer-Policy: no-referrer\r\n");
        if (headers != null) h.append(headers);
        h.append("\r\n");
        out.write(h.toString().getBytes(StandardCharsets.US_ASCII)); out.write(body); out.flush();
    }

    /**
     * Write errors are swallowed. The CSP limits loads to the same origin but allows the inline
     * script and styles the pages use, plus blob: media.
     */
    private void respondHtml(Socket c, String html) { try { respond(c, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8), "Cache-Control: no-store\r\nContent-Security-Policy: default-src 'self'; script-src 'self' 'unsafe-inline'; style-src 'self' 'unsafe-inline'; media-src 'self' blob:; connect-src 'self'\r\n"); } catch (Exception ignored) {} }

    /**
     * Authorized when the Cookie header contains lc_session= followed by the current token; a
     * token from another CamServer instance fails.
     */
    private boolean authorized(Request r) { String c = r.headers.getOrDefault("cookie", ""); return c.contains("lc_session=" + session); }

    /**
     * Splits on '&' and returns the decoded value of the first pair whose decoded key matches;
     * URLDecoder turns '+' into a space. A missing key gives "", and pairs with an empty key are
     * skipped. query below works the same way.
     */
    private static String formValue(String body, String key) { if (body == null) return ""; for (String part : body.split("&")) { int i = part.indexOf('='); if (i <= 0) continue; try { if (URLDecoder.decode(part.substring(0,i), "UTF-8").equals(key)) return URLDecoder.decode(part.substring(i+1), "UTF-8"); } catch (Exception ignored) {} } return ""; }
    private static String query(String query, String key) { if (query == null) return ""; for (String part : query.split("&")) { int i = part.indexOf('='); if (i <= 0) continue; try { if (URLDecoder.decode(part.substring(0,i), "UTF-8").equals(key)) return URLDecoder.decode(part.substring(i+1), "UTF-8"); } catch (Exception ignored) {} } return ""; }
    /**
     * Null or malformed input returns fallback, because Long.parseLong throws
     * NumberFormatException for both.
     */
    private static long parseLong(String s, long fallback) { try { return Long.parseLong(s); } catch (Exception e) { return fallback; } }

    /**
     * '&' is replaced first, so the entities added afterwards are not escaped again.
     */
    private static String escape(String s) { if (s == null) return ""; return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    /**
     * The error box appears only for a non-empty message. The form posts the field password to
     * /login; its six-digit pattern is checked only by the browser.
     */
    private String loginHtml(String error) {
        return "<!doctype html><html lang=\"zh-CN\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>LanCam 登录</title><style>body{margin:0;background:#060b14;color:#f2f6ff;font-family:-apple-system,BlinkMacSystemFont,'Segoe UI',sans-serif;display:flex;min-height:100vh;align-items:center;justify-content:center}.card{width:min(360px,88vw);background:#091727;border:1px solid #1b304a;border-radius:22px;padding:28px;box-shadow:0 30px 80px rgba(0,0,0,.45)}.mark{width:42px;height:42px;border:1px solid #2b6c7a;border-radius:12px;display:flex;align-items:center;justify-content:center;color:#63e6f2;font-weight:700;margin-bottom:15px}h1{font-size:24px;margin:0 0 6px;letter-spacing:-.03em}p{color:#8fa4c1;font-size:12px;line-height:1.7;margin:0 0 18px}input{width:100%;box-sizing:border-box;background:#0b1d2f;border:1px solid #1b304a;color:#f2f6ff;border-radius:10px;padding:12px;font-size:16px;letter-spacing:.18em;text-align:center;outline:none}button{width:100%;margin-top:10px;border:1px solid #63e6f2;background:#63e6f2;color:#07101d;border-radius:10px;padding:12px;font-size:13px;font-weight:700;cursor:pointer}.err{background:rgba(255,100,120,.12);border:1px solid rgba(255,100,120,.35);color:#ff9caf;padding:9px 11px;border-radius:8px;font-size:11px;margin-bottom:12px}.foot{color:#657b98;font-size:10px;margin-top:15px;line-height:1.7}</style></head><body><div class=\"card\"><div class=\"mark\">LC</div><h1>LanCam</h1><p>输入手机 App 显示的 6 位访问密码。</p>" + (error == null || error.isEmpty() ? "" : "<div class=\"err\">" + escape(error) + "</div>") + "<form method=\"post\" action=\"/login\"><input name=\"password\" inputmode=\"numeric\" pattern=\"[0-9]{6}\" maxlength=\"6\" placeholder=\"访问密码\" autofocus><button type=\"submit\">进入观看</button></form><div class=\"foot\">仅限同一局域网。密码连续输错 5 次将锁定 5 分钟。</div></div></body></html>";
    }

    /**
     * The img loads /stream.mjpg and reloads it with a cache-busting query 900 ms after an error.
     * The script polls /api/status every 5 s. Once sound is on, it polls /api/audio 120 ms after
     * each reply, passing since=seq and scaling Int16 samples by 1/32768 at 16000 Hz. Holding talk
     * captures the mic, averages it down to 16 kHz and posts each 4096-sample block as Int16: at
     * 48 kHz that is 1365 samples, or 2730 bytes, under the 65536-byte cap.
     */
    private String viewerHtml() {
        return "<!doctype html><html lang=\"zh-CN\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>LanCam 观看端</title><style>*{box-sizing:border-box}body{margin:0;background:#050b13;color:#f2f6ff;font-family:-apple-system,BlinkMacSystemFont,'Segoe UI',sans-serif}header{height:56px;border-bottom:1px solid #1b304a;display:flex;align-items:center;justify-content:space-between;padding:0 16px;background:rgba(6,11,20,.92)}.brand{display:flex;align-items:center;gap:9px;font-weight:700;font-size:15px}.mark{width:28px;height:28px;border:1px solid #2b6c7a;border-radius:8px;display:flex;align-items:center;justify-content:center;color:#63e6f2;font-size:10px}.badge{font-size:9px;border:1px solid #2b6c7a;border-radius:99px;padding:4px 9px;color:#63e6f2}main{max-width:1100px;margin:0 auto;padding:12px}.stage{position:relative;background:#000;border:1px solid #1b304a;border-radius:14px;overflow:hidden;min-height:260px;display:flex;align-items:center;justify-content:center}#stream{display:block;width:100%;max-height:72vh;object-fit:contain;background:#000}.state{position:absolute;color:#8fa4c1;font-size:12px;padding:20px;text-align:center}.bar{display:flex;flex-wrap:wrap;gap:8px;align-items:center;margin-top:10px;color:#8fa4c1;font-size:11px}.dot{width:7px;height:7px;border-radius:50%;background:#65e6ad;display:inline-block;margin-right:5px}button{border:1px solid #1b304a;background:#0b1d2f;color:#f2f6ff;border-radius:9px;padding:9px 12px;font:inherit;font-size:11px;cursor:pointer}button.primary{border-color:#63e6f2;background:#63e6f2;color:#07101d;font-weight:700}button.warn{border-color:#ff8a9e;color:#ff9caf}#talk{touch-action:none;user-select:none}.note{color:#657b98;font-size:10px;line-height:1.7;margin-top:12px}@media(max-width:520px){.stage{min-height:200px}.badge{display:none}}</style></head><body><header><div class=\"brand\"><span class=\"mark\">LC</span>LanCam <span class=\"badge\">网页观看端</span></div><a href=\"/logout\" style=\"color:#8fa4c1;font-size:11px;text-decoration:none\">退出</a></header><main><div class=\"stage\"><img id=\"stream\" alt=\"摄像头画面\" src=\"/stream.mjpg\"><div class=\"state\" id=\"stageState\">正在连接摄像头…</div></div><div class=\"bar\"><span><i class=\"dot\"></i><span id=\"linkState\">局域网直连</span></span><span>·</span><span id=\"meta\">读取状态…</span><button id=\"sound\" class=\"primary\" type=\"button\">开启声音</button><button id=\"talk\" class=\"warn\" type=\"button\">按住对讲</button></div><div class=\"note\" id=\"note\">声音和对讲需要浏览器允许麦克风。对讲只在按住按钮时发送；松开即停止。</div></main><script>(function(){var $=function(id){return document.getElementById(id)};var seq=0,actx=null,playing=false,talkStream=null,talkHeld=false,talkCtx=null,talkNode=null,talkTimer=null;var stage=$('stageState'),stream=$('stream');function hideStage(){if(stage)stage.style.display='none'}stream.addEventListener('load',hideStage);if(stream.complete&&stream.naturalWidth)hideStage();function status(){fetch('/api/status',{cache:'no-store'}).then(function(r){return r.json()}).then(function(d){var left=d.remainingSeconds;$('meta').textContent=(d.pro?'PRO':'FREE')+' · '+d.width+'×'+d.height+' · '+d.fps+'fps · '+(d.viewers||1)+' 位观看'+(left>=0?' · 剩余 '+Math.ceil(left/60)+' 分钟':' · 不限时');if(left===0){$('stageState').textContent='今日免费观看时长已到，请升级 Pro 或明天再试';}}).catch(function(){})}setInterval(status,5000);status();function startSound(){if(playing)return;actx=actx||new (window.AudioContext||window.webkitAudioContext)();actx.resume();playing=true;$('sound').textContent='声音已开启';pollAudio();}function pollAudio(){if(!playing)return;fetch('/api/audio?since='+seq,{cache:'no-store'}).then(function(r){seq=Number(r.headers.get('X-Audio-Seq')||seq);return r.arrayBuffer()}).then(function(buf){if(buf.byteLength){var i16=new Int16Array(buf);var f32=new Float32Array(i16.length);for(var i=0;i<i16.length;i++)f32[i]=i16[i]/32768;var ab=actx.createBuffer(1,f32.length,16000);ab.copyToChannel(f32,0);var src=actx.createBufferSource();src.buffer=ab;src.connect(actx.destination);src.start();}}).catch(function(){}).then(function(){setTimeout(pollAudio,120)})}$('sound').onclick=function(){startSound()};function downsample(buf,from,to){if(from===to)return buf;var ratio=from/to,out=new Float32Array(Math.round(buf.length/ratio)),pos=0,idx=0;while(pos<out.length){var next=Math.round((pos+1)*ratio),sum=0,n=0;for(var i=idx;i<next&&i<buf.length;i++){sum+=buf[i];n++}out[pos++]=sum/n;idx=next}return out}function startTalk(){if(talkHeld)return;talkHeld=true;if(!navigator.mediaDevices||!navigator.mediaDevices.getUserMedia){$('note').textContent='网页对讲需要 HTTPS。当前是局域网 HTTP，请用手机 App 对讲。';$('talk').textContent='网页对讲不可用';return}navigator.mediaDevices.getUserMedia({audio:true}).then(function(stream){if(!talkHeld||talkStream){stream.getTracks().forEach(function(t){t.stop()});return}talkStream=stream;talkCtx=new (window.AudioContext||window.webkitAudioContext)();var src=talkCtx.createMediaStreamSource(stream);talkNode=talkCtx.createScriptProcessor(4096,1,1);talkNode.onaudioprocess=function(e){var d=downsample(e.inputBuffer.getChannelData(0),talkCtx.sampleRate,16000);var i16=new Int16Array(d.length);for(var i=0;i<d.length;i++)i16[i]=Math.max(-1,Math.min(1,d[i]))*32767;fetch('/api/talk',{method:'POST',headers:{'Content-Type':'application/octet-stream'},body:i16.buffer}).catch(function(){})};src.connect(talkNode);talkNode.connect(talkCtx.destination);$('talk').textContent='松开停止对讲'}).catch(function(){$('note').textContent='浏览器没有麦克风权限，无法对讲';})}function stopTalk(){talkHeld=false;if(talkStream){talkStream.getTracks().forEach(function(t){t.stop()});talkStream=null}if(talkNode){try{talkNode.disconnect()}catch(e){}talkNode=null}if(talkCtx){try{talkCtx.close()}catch(e){}talkCtx=null}$('talk').textContent='按住对讲'}var talkBtn=$('talk');talkBtn.addEventListener('pointerdown',function(e){e.preventDefault();talkBtn.setPointerCapture(e.pointerId);startTalk()});talkBtn.addEventListener('pointerup',stopTalk);talkBtn.addEventListener('pointercancel',stopTalk);talkBtn.addEventListener('pointerleave',stopTalk);$('stream').onerror=function(){setTimeout(function(){stream.src='/stream.mjpg?t='+Date.now()},900);if(stage){stage.style.display='block';stage.textContent='画面连接失败，请确认摄像头端仍在运行';}};})();</script></body></html>";
    }
}
