/*
 * Decides whether Pro features are unlocked, from an offline-verified signed license or from an
 * active server trial. A single instance derives a 14-character device code from a hash of the
 * device ID, the package name and the signing certificate. It then loads the stored license and
 * checks it. Redemption sends a short exchange code and the device code to the backend on a worker
 * thread. It then hands any returned license to activate on the main thread, which verifies it,
 * saves it through Prefs and sets the Pro flag.
 */
package com.beltetec.lancam;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public final class ProManager {
    /**
     * Redemption endpoint; the POST body is JSON with deviceCode and exchangeCode, and a 2xx reply
     * is expected to carry a license field.
     */
    private static final String API = "https://www.server.example/lancam/api/redeem";
    /**
     * X.509-encoded EC public key that verify decodes on every call to check the license
     * signature.
     */
    private static final String PUBLIC_KEY_BASE64 =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAERo4Z71ACkJYr+acgu6TPiT5vGHiNNVTB7F29kHF7POdkVJWUALKjvqSHFwQtZuSQtqQ9cK944gFIPcgwOxsLcA==";
    /**
     * Thirty-two symbols, so each one encodes exactly 5 bits; the letters I, L, O and U are
     * absent.
     */
    private static final String ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";

    public interface Callback { void done(boolean success, String message); }

    private final Context app;
    /**
     * Fixed for the life of the singleton; a valid value is "LC" plus 12 alphabet characters, 14
     * in all.
     */
    private final String canonicalDevice;
    private final Handler main = new Handler(Looper.getMainLooper());
    private String license;
    private boolean pro;

    /**
     * Lazily created under the synchronized get, so every caller shares one license and Pro state.
     */
    private static ProManager instance;

    private ProManager(Context context) {
        app = context;
        // Must run before refresh, because verify compares the license's device field against this
        // value.
        canonicalDevice = computeDeviceCode();
        license = Prefs.get(app).license();
        refresh();
    }

    public static synchronized ProManager get(Context context) {
        // Holds the application context rather than an Activity, so the long-lived singleton does
        // not keep a screen alive.
        if (instance == null) instance = new ProManager(context.getApplicationContext());
        return instance;
    }

    /**
     * Either source is enough; the trial check reads stored preferences and makes no network call.
     */
    public boolean isPro() { return pro || ServerTrial.isActive(app); }

    public void ensureTrial() {
        if (!pro) ServerTrial.refresh(app);
    }

    public String deviceCode() {
        // Strips the leading two characters and regroups the remaining twelve, so "LCABCD1234WXYZ"
        // is shown as "LC-ABCD-1234-WXYZ".
        if (canonicalDevice.length() != 14) return canonicalDevice;
        return "LC-"
                + canonicalDevice.substring(2, 6) + "-"
                + canonicalDevice.substring(6, 10) + "-"
                + canonicalDevice.substring(10, 14);
    }

    public String activationCode() { return license == null ? "" : license; }

    public void clear() {
        license = "";
        pro = false;
        Prefs.get(app).setLicense("");
    }

    /**
     * The entered text is verified whole, so nothing is saved or flagged unless the signature,
     * device and expiry checks all pass.
     */
    public boolean activate(String entered) {
        String code = entered == null ? "" : entered.trim();
        if (code.isEmpty()) return false;
        if (!verify(code).valid) return false;
        license = code;
        pro = true;
        Prefs.get(app).setLicense(code);
        return true;
    }

    public void redeem(String raw, Callback callback) {
        String code = normalizeCode(raw);
        if (!isExchangeCode(code)) {
            // Rejects anything that is not 12 letters or digits after normalizing, without
            // touching the network.
            callback.done(false, "兑换码格式应为 XXXX-XXXX-XXXX");
            return;
        }
        new Thread(() -> {
            String resultLicense = null;
            String message = "兑换失败，请稍后重试";
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(API).openConnection();
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(15_000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setRequestProperty("User-Agent", "LanCam-Android");
                JSONObject request = new JSONObject();
                request.put("deviceCode", deviceCode());
                request.put("exchangeCode", code);
                byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) { out.write(body); }
                int status = connection.getResponseCode();
                // Non-2xx replies are read from the error stream so a JSON error message from the
                // server can be shown.
                String text = read(status >= 200 && status < 300
                        ? connection.getInputStream() : connection.getErrorStream());
                JSONObject response = null;
                try { response = new JSONObject(text); } catch (Exception ignored) { }
                if (status >= 200 && status < 300 && response != null) {
                    // An empty license leaves resultLicense as "", which activate rejects, so the
                    // user sees the no-license message instead.
                    resultLicense = response.optString("license", "");
                    if (resultLicense.isEmpty()) message = "服务器没有返回授权码";
                } else if (response != null) {
                    message = response.optString("error", message);
                }
            } catch (Exception e) {
                message = "网络异常，请检查网络后重试";
            } finally {
                if (connection != null) connection.disconnect();
            }
            String finalLicense = resultLicense;
            String finalMessage = message;
            // Activation runs on the main thread, so license, pro and the callback are only
            // touched there, never on the worker.
            main.post(() -> {
                if (finalLicense != null && activate(finalLicense)) callback.done(true, "Pro 已激活");
                else callback.done(false, finalMessage);
            });
        }, "lantalk-redeem").start();
    }

    private void refresh() {
        if (license == null || license.isEmpty()) {
            pro = false;
            return;
        }
        // Recomputed from the stored string at startup, so an expired or foreign license reads as
        // not Pro.
        pro = verify(license).valid;
    }

    /**
     * Expects "KM1.<payload>.<signature>" with both parts base64url. The payload is
     * "1|pro|<device>|…|<expiry seconds>", and fields[3] is not examined. The cheap format, device
     * and expiry checks run before the costlier signature check.
     */
    private Result verify(String entered) {
        if (canonicalDevice.length() != 14) return Result.fail("设备码异常");
        // Removes all whitespace, so a license pasted with line breaks still splits into its three
        // parts.
        String normalized = entered.trim().replaceAll("\\s+", "");
        String[] parts = normalized.split("\\.");
        if (parts.length != 3 || !"KM1".equals(parts[0])) return Result.fail("授权码格式不正确");
        byte[] payload;
        byte[] signature;
        try {
            payload = Base64.getUrlDecoder().decode(parts[1]);
            signature = Base64.getUrlDecoder().decode(parts[2]);
        } catch (Exception e) {
            return Result.fail("授权码编码不正确");
        }
        // The -1 limit keeps trailing empty fields, so a blank expiry still counts toward the five
        // required fields and then fails parsing.
        String[] fields = new String(payload, StandardCharsets.UTF_8).split("\\|", -1);
        if (fields.length < 5 || !"1".equals(fields[0]) || !"pro".equals(fields[1])) {
            return Result.fail("授权类型不正确");
        }
        // Both sides are reduced to uppercase letters and digits, so "lc-abcd-1234-wxyz" in the
        // payload matches "LCABCD1234WXYZ".
        if (!canonical(fields[2]).equals(canonicalDevice)) return Result.fail("授权码不属于这台设备");
        try {
            long expires = Long.parseLong(fields[4]);
            // Expiry is in seconds; zero or a negative value means the license never expires.
            if (expires > 0 && expires * 1000L < System.currentTimeMillis()) {
                return Result.fail("授权码已过期");
            }
        } catch (Exception e) {
            return Result.fail("授权码有效期不正确");
        }
        try {
            byte[] publicKeyBytes = Base64.getDecoder().decode(PUBLIC_KEY_BASE64);
            PublicKey publicKey = KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(publicKeyBytes));
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(publicKey);
            // The signature covers the decoded payload bytes, not the base64 text.
            verifier.update(payload);
            if (!verifier.verify(signature)) return Result.fail("授权码签名无效");
        } catch (Exception e) {
            return Result.fail("校验授权码失败");
        }
        return Result.ok();
    }

    private String computeDeviceCode() {
        String id = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Falls back to a stored ID and then to a random UUID, which applies only to this
        // instance.
        if (id == null || id.isEmpty()) id = Prefs.get(app).deviceId();
        if (id == null || id.isEmpty()) id = UUID.randomUUID().toString();
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(id.getBytes(StandardCharsets.UTF_8));
            // Separator bytes keep the three inputs distinct, so the pieces cannot shift across
            // boundaries and produce the same hash.
            digest.update((byte) '|');
            digest.update(app.getPackageName().getBytes(StandardCharsets.UTF_8));
            digest.update((byte) '|');
            digest.update(signatureFingerprint());
            // Only the first 60 bits of the 256-bit digest become the 12 encoded characters.
            return "LC" + encodeBody(digest.digest());
        } catch (Exception e) {
            // Keeps the 14-character length so deviceCode and verify still see a code of the
            // expected size.
            return "KM000000000000";
        }
    }

    /**
     * Returns an empty array on any failure, so the device hash is still computed, just without a
     * certificate component.
     */
    private byte[] signatureFingerprint() {
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(
                    app.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            if (info.signingInfo == null) return new byte[0];
            android.content.pm.Signature[] signers = info.signingInfo.hasMultipleSigners()
                    ? info.signingInfo.getApkContentsSigners()
                    : info.signingInfo.getSigningCertificateHistory();
            if (signers == null || signers.length == 0) return new byte[0];
            return MessageDigest.getInstance("SHA-256").digest(signers[0].toByteArray());
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * Packs bytes into a bit buffer and emits 5 bits per character from the top, stopping at 12
     * characters. For example, a first byte of 0xFF yields index 31 ('Z') with 3 bits left over.
     * At most 12 live bits are ever needed, so the int overflowing its high bits after several
     * shifts does not affect output.
     */
    private static String encodeBody(byte[] digest) {
        StringBuilder out = new StringBuilder(12);
        int buffer = 0;
        int bits = 0;
        for (int i = 0; i < digest.length && out.length() < 12; i++) {
            buffer = (buffer << 8) | (digest[i] & 0xff);
            bits += 8;
            while (bits >= 5 && out.length() < 12) {
                bits -= 5;
                out.append(ALPHABET.charAt((buffer >> bits) & 31));
            }
        }
        return out.toString();
    }

    private static String canonical(String value) {
        if (value == null) return "";
        StringBuilder out = new StringBuilder();
        for (char raw : value.toCharArray()) {
            char c = Character.toUpperCase(raw);
            if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z')) out.append(c);
        }
        return out.toString();
    }

    /**
     * "abcd efgh ijkl" becomes "ABCD-EFGH-IJKL". Any other length returns the trimmed uppercase
     * input, which can then never match the 4-4-4 pattern.
     */
    private static String normalizeCode(String value) {
        String compact = (value == null ? "" : value.trim().toUpperCase(Locale.ROOT))
                .replaceAll("[^A-Z0-9]", "");
        if (compact.length() == 12) {
            return compact.substring(0, 4) + "-" + compact.substring(4, 8) + "-" + compact.substring(8);
        }
        return value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
    }

    private static boolean isExchangeCode(String value) {
        return value.matches("[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{4}");
    }

    /**
     * Joins lines without newlines and stops once more than 64K characters are read, which is
     * enough for the small JSON replies.
     */
    private static String read(InputStream in) throws Exception {
        if (in == null) return "";
        StringBuilder out = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                out.append(line);
                if (out.length() > 64 * 1024) break;
            }
        }
        return out.toString();
    }

    /**
     * Carries an error text alongside validity, though activate and refresh only read valid.
     */
    private static final class Result {
        final boolean valid;
        final String error;
        private Result(boolean valid, String error) { this.valid = valid; this.error = error; }
        static Result ok() { return new Result(true, ""); }
        static Result fail(String error) { return new Result(false, error); }
    }
}
