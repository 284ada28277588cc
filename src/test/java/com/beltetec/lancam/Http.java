/*
 * A small HTTP client that lets tests act like a browser against a CamServer on 127.0.0.1. call
 * sends one request with an optional cookie and body, records the status, keeps the connection for
 * header reads, buffers the body up to a byte limit and then disconnects. login builds on call to
 * turn the camera password into a session cookie, and holdStream opens the MJPEG stream without
 * reading or closing it, so the server keeps counting a viewer until the caller disconnects. Other
 * tests chain these calls: login first, then call or holdStream with the returned cookie.
 */
package com.beltetec.lancam;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** A browser's request to a CamServer on this machine. */
final class Http {
    int code;
    byte[] bytes;
    /**
     * Kept after disconnect so header() can still read the response's header fields.
     */
    HttpURLConnection conn;

    String body() { return new String(bytes, StandardCharsets.UTF_8); }
    String header(String name) { return conn.getHeaderField(name); }

    static Http call(String method, int port, String path, String cookie, String form) throws IOException {
        // Text form bodies are sent as UTF-8, and the body is read without a size limit.
        return call(method, port, path, cookie, form == null ? null : form.getBytes(StandardCharsets.UTF_8), Integer.MAX_VALUE);
    }

    /** At most limit bytes of the body are read (a stream never ends). */
    static Http call(String method, int port, String path, String cookie, byte[] body, int limit) throws IOException {
        Http h = new Http();
        h.conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        // Redirects are not followed, so login can see the 302 and its Set-Cookie header directly.
        h.conn.setInstanceFollowRedirects(false);
        // The 10-second read timeout stops a stalled server from hanging the test.
        h.conn.setReadTimeout(10000);
        h.conn.setRequestMethod(method);
        if (cookie != null) h.conn.setRequestProperty("Cookie", cookie);
        if (body != null) {
            h.conn.setDoOutput(true);
            // Opening the output stream with setDoOutput sends the bytes as the request body;
            // closing it ends the body before the response is read.
            try (OutputStream out = h.conn.getOutputStream()) { out.write(body); }
        }
        h.code = h.conn.getResponseCode();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Status 400 and above is read from the error stream, which can be null when there is no
        // error body; the in != null check covers that case.
        try (InputStream in = h.code < 400 ? h.conn.getInputStream() : h.conn.getErrorStream()) {
            byte[] buf = new byte[8192];
            // The limit is compared before each read of up to 8192 bytes, so with a never-ending
            // stream the loop stops only after the buffer reaches the limit.
            for (int n; in != null && out.size() < limit && (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
        h.bytes = out.toByteArray();
        h.conn.disconnect();
        return h;
    }

    /** Opens /stream.mjpg and leaves it open, holding a viewer slot until disconnected. */
    static HttpURLConnection holdStream(int port, String cookie) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/stream.mjpg").openConnection();
        c.setRequestProperty("Cookie", cookie);
        // getResponseCode sends the request and waits for headers; any status other than 200 means
        // the slot was refused.
        if (c.getResponseCode() != 200) throw new AssertionError("stream refused: " + c.getResponseCode());
        return c;
    }

    /** Logs in with the password; the lc_session cookie. */
    static String login(int port, String password) throws IOException {
        Http h = call("POST", port, "/login", null, "password=" + password);
        // A successful login answers 302; any other status fails the test and shows the response
        // body.
        if (h.code != 302) throw new AssertionError("login refused: " + h.body());
        // Keeps only the name=value part before the first semicolon, which is the form a Cookie
        // request header takes.
        return h.header("Set-Cookie").split(";")[0];
    }
}
