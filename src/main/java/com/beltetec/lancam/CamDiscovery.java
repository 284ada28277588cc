/*
 * Keeps a live list of peers on the local network using UDP broadcast on one shared port. A single
 * background thread alternates between re-broadcasting this device's JSON announcement and
 * receiving others', upserting them into a map keyed by id and expiring silent ones. start() binds
 * the socket and launches that thread. stop() closes the socket, which breaks the thread out of
 * its blocking receive, and then clears the map. The map is guarded by its own monitor, and
 * listeners always receive copies, posted to the main thread.
 */
package com.beltetec.lancam;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class CamDiscovery {
    public static final int PORT = 45690;

    public interface Listener { void onDevices(List<Device> devices); }

    public static final class Device {
        public final String id;
        public String name;
        public String ip;
        public int port;
        public boolean pro;
        public long lastSeen;
        Device(String id) { this.id = id; }
    }

    private final Context app;
    /**
     * Insertion order is kept, so snapshots list devices in the order they were first heard. Every
     * access locks on this map.
     */
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean running;
    /**
     * This device also receives its own broadcasts, and incoming ids equal to this value are
     * dropped for that reason. An empty id is rejected anyway, so nothing relies on this default.
     */
    private volatile String selfId = "";
    private volatile Listener listener;
    private DatagramSocket socket;
    private Thread thread;

    public CamDiscovery(Context context) {
        app = context.getApplicationContext();
    }

    public void setListener(Listener listener) { this.listener = listener; }
    public void setSelfId(String selfId) { this.selfId = selfId == null ? "" : selfId; }

    public List<Device> devices() {
        synchronized (devices) {
            List<Device> copies = new ArrayList<>();
            for (Device d : devices.values()) {
                Device c = new Device(d.id);
                c.name = d.name; c.ip = d.ip; c.port = d.port; c.pro = d.pro; c.lastSeen = d.lastSeen;
                copies.add(c);
            }
            return copies;
        }
    }

    public synchronized void start() {
        if (running) return;
        try {
            // The socket is created unbound because address reuse only takes effect if it is set
            // before bind. If any step fails, running stays false, so start() can be retried.
            socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(PORT));
            socket.setBroadcast(true);
            // The one-second timeout keeps the loop waking, so it can announce and prune even when
            // nothing arrives.
            socket.setSoTimeout(1000);
        } catch (Exception e) {
            socket = null;
            return;
        }
        running = true;
        thread = new Thread(this::loop, "lancam-discovery");
        thread.start();
    }

    public synchronized void stop() {
        running = false;
        try { if (socket != null) socket.close(); } catch (Exception ignored) {}
        socket = null;
        synchronized (devices) { devices.clear(); }
        // Listeners are posted an empty list. The thread is not joined; it exits once its receive
        // fails on the closed socket.
        notifyDevices();
    }

    private void loop() {
        // Datagrams longer than 4096 bytes are truncated, fail JSON parsing and are skipped by the
        // outer catch.
        byte[] buf = new byte[4096];
        long lastAnnounce = 0;
        while (running) {
            try {
                long now = System.currentTimeMillis();
                // Re-announce this device at most every 3 seconds
                if (now - lastAnnounce > 3000) {
                    // lastAnnounce starts at 0, so the first pass announces immediately.
                    announce();
                    prune();
                    lastAnnounce = now;
                }
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    // Pruning runs after a full second with no packet, and with each announcement,
                    // so stale entries expire even while traffic keeps arriving.
                    prune();
                    continue;
                }
                String raw = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                JSONObject msg = new JSONObject(raw);
                if (!"lancam".equals(msg.optString("type"))) continue;
                String id = msg.optString("id", "");
                if (id.isEmpty() || id.equals(selfId)) continue;
                synchronized (devices) {
                    Device device = devices.get(id);
                    if (device == null) {
                        device = new Device(id);
                        devices.put(id, device);
                    }
                    // Missing fields fall back to "LanCam", 8090 and false. The IP comes from the
                    // packet's source address, not from the sender's "ip" field.
                    device.name = msg.optString("name", "LanCam");
                    device.ip = packet.getAddress().getHostAddress();
                    device.port = msg.optInt("port", 8090);
                    device.pro = msg.optBoolean("pro", false);
                    // now was read before the receive, so lastSeen can lag the actual arrival by
                    // up to the one-second timeout.
                    device.lastSeen = now;
                }
                notifyDevices();
            } catch (Exception e) {
                // Once stop() has closed the socket, receive throws and this ends the loop. Other
                // errors, such as malformed JSON, only skip that packet.
                if (!running) break;
            }
        }
    }

    private void announce() {
        if (socket == null) return;
        try {
            CamServer server = CamService.server();
            // Nothing is announced while the server is absent, stopped or has no local IP, so
            // peers cannot see this device then.
            if (server == null || !server.isRunning()) return;
            String ip = server.localIp();
            if (ip.isEmpty()) return;
            JSONObject msg = new JSONObject();
            msg.put("type", "lancam");
            msg.put("id", selfId);
            msg.put("name", Prefs.get(app).name());
            msg.put("ip", ip);
            msg.put("port", server.port());
            msg.put("pro", ProManager.get(app).isPro());
            msg.put("password", true);
            byte[] data = msg.toString().getBytes(StandardCharsets.UTF_8);
            DatagramPacket packet = new DatagramPacket(
                data,
                data.length,
                InetAddress.getByName(System.getProperty("lancam.discovery.broadcast", "255.255.255.255")),
                PORT
            );
            socket.send(packet);
        } catch (Exception ignored) {}
    }

    // Drops devices not heard from in the last 12 seconds
    private void prune() {
        long now = System.currentTimeMillis();
        boolean changed = false;
        synchronized (devices) {
            Iterator<Map.Entry<String, Device>> it = devices.entrySet().iterator();
            while (it.hasNext()) {
                // For example, an entry with lastSeen 10000 is kept at 22000 (a gap of exactly
                // 12000) and removed at 22001.
                if (now - it.next().getValue().lastSeen > 12000) {
                    it.remove();
                    changed = true;
                }
            }
        }
        if (changed) notifyDevices();
    }

    private void notifyDevices() {
        // The snapshot is copied on the calling thread. The listener is read only when the post
        // runs, so a listener cleared in between receives nothing.
        List<Device> snapshot = devices();
        main.post(() -> {
            Listener current = listener;
            if (current != null) current.onDevices(snapshot);
        });
    }
}
