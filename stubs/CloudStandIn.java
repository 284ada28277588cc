/*
 * Stand-in for LanCam's cloud (servers that cannot be had here), on https://127.0.0.1:443 with a
 * certificate made for the cloud's names. The app's URLs stay as they are: the JVM settings in
 * pom.xml (jdk.net.hosts.file=stubs/cloud/hosts, javax.net.ssl.trustStore) point those names here.
 *   lancam.example/api/config                  the JSON file given at start (stubs/cloud/config.json)
 *   www.server.example/lancam/api/redeem       the licence server: always refuses
 *   www.server.example/lancam/api/trial        the trial server: always answers not active
 *   lancam-api.example/lancam/api/heartbeat    kept: printed and appended to the record file
 *   lancam-api.example/lancam/api/feedback     kept likewise
 * Run: java stubs/CloudStandIn.java [config.json [record file]]   (from the checkout's top)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CloudStandIn {
    private static final char[] PASS = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        if (args.length == 2 && args[0].equals("--keys")) { makeKeys(Path.of(args[1])); return; }
        Path config = Path.of(args.length > 0 ? args[0] : "stubs/cloud/config.json");
        Path record = Path.of(args.length > 1 ? args[1] : "target/cloud/records.log");
        start(Path.of("target/cloud"), config, record);
        System.out.println("cloud stand-in on https://127.0.0.1:443, config " + config + ", record " + record);
    }

    /** Starts the stand-in; false when port 443 is already taken (one is running). */
    public static boolean start(Path keys, Path config, Path record) throws Exception {
        makeKeys(keys);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys.resolve("keystore.p12").toFile())) { store.load(in, PASS); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, PASS);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server;
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException e) {
            return false;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/config", x -> answer(x, 200, Files.readAllBytes(config)));
        server.createContext("/lancam/api/redeem", x -> answer(x, 403, "{\"error\":\"兑换码无效或已被使用\"}"));
        server.createContext("/lancam/api/trial", x -> answer(x, 200, "{\"active\":false,\"expiresAt\":0}"));
        server.createContext("/lancam/api/heartbeat", x -> keep(x, record));
        server.createContext("/lancam/api/feedback", x -> keep(x, record));
        server.start();
        return true;
    }

    private static void keep(HttpExchange x, Path record) throws IOException {
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).replace('\n', ' ');
        String line = x.getRequestURI().getPath() + " " + body + "\n";
        System.out.print("[cloud] " + line);
        Files.createDirectories(record.toAbsolutePath().getParent());
        Files.write(record, line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        answer(x, 200, "{\"ok\":true}");
    }

    private static void answer(HttpExchange x, int status, String json) throws IOException {
        answer(x, status, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange x, int status, byte[] body) throws IOException {
        x.getRequestBody().readAllBytes();
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(status, body.length);
        try (OutputStream out = x.getResponseBody()) { out.write(body); }
    }

    /** A key pair and certificate for the cloud's names, and a trust store holding that certificate. */
    public static void makeKeys(Path dir) throws Exception {
        if (Files.exists(dir.resolve("truststore.p12"))) return;
        Files.createDirectories(dir);
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        String ks = dir.resolve("keystore.p12").toString(), crt = dir.resolve("cloud.crt").toString();
        keytool(keytool, "-genkeypair", "-alias", "cloud", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=lancam.example", "-ext", "SAN=dns:lancam.example,dns:www.server.example,dns:lancam-api.example",
                "-keystore", ks, "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit");
        keytool(keytool, "-exportcert", "-alias", "cloud", "-keystore", ks, "-storepass", "changeit", "-file", crt);
        keytool(keytool, "-importcert", "-noprompt", "-alias", "cloud", "-file", crt,
                "-keystore", dir.resolve("truststore.p12").toString(), "-storetype", "PKCS12", "-storepass", "changeit");
    }

    private static void keytool(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + String.join(" ", cmd));
    }
}
