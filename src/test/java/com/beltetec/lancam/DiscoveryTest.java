/*
 * Tests LAN discovery between cameras that broadcast UDP announcements to CamDiscovery.PORT. A
 * second CamDiscovery started in the test acts as another phone: the app's home screen lists it as
 * an online entry, and the second instance's listener hears the app under its device code, name
 * and port. A background thread then sends an announcement every 200 ms, so the network is never
 * quiet. The test checks that a device which stops announcing is removed even so, and that once
 * everyone is silent the list empties and the searching prompt returns.
 */
package com.beltetec.lancam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static stubs.LanCamLauncher.find;
import static stubs.LanCamLauncher.waitFor;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.LanCamLauncher;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    @After public void end() { LanCamLauncher.killProcess(); }

    @Test public void twoLiveCamerasListEachOtherAndASilentOneIsDroppedEvenOnABusyNetwork() {
        MainActivity a = CameraTest.startLive();
        Prefs.get(a).setName("客厅");
        int port = CamService.server().port();
        // Another phone on the same network, announcing under its own id.
        CamDiscovery other = new CamDiscovery(RuntimeEnvironment.getApplication());
        other.setSelfId("LC-OTHER-PHONE");
        List<CamDiscovery.Device> heard = new ArrayList<>();
        // The listener replaces the list each time, so heard always holds the latest full set
        // rather than an accumulation.
        other.setListener(devices -> { heard.clear(); heard.addAll(devices); });
        other.start();
        try {
            assertTrue(waitFor(() -> find(a, "在线 · 127.0.0.1:" + port) != null, 10000));
            assertTrue(waitFor(() -> heard.size() == 1, 5000));
            // Exactly one device, the app itself, must be heard, carrying its device code, the
            // name set just above and the live server's port.
            assertEquals(ProManager.get(a).deviceCode(), heard.get(0).id);
            assertEquals("客厅", heard.get(0).name);
            assertEquals(port, heard.get(0).port);
        } finally {
            other.stop();
        }
        // A busy network: another phone announcing five times a second leaves no silent second.
        AtomicBoolean busy = new AtomicBoolean(true);
        Thread chatter = new Thread(() -> {
            try (DatagramSocket s = new DatagramSocket()) {
                s.setBroadcast(true);
                // Same JSON shape as the app's announcements, with its own id, name and port 9001;
                // the target address comes from the lancam.discovery.broadcast system property.
                byte[] msg = "{\"type\":\"lancam\",\"id\":\"LC-BUSY\",\"name\":\"书房\",\"port\":9001}".getBytes(StandardCharsets.UTF_8);
                InetAddress all = InetAddress.getByName(System.getProperty("lancam.discovery.broadcast"));
                while (busy.get()) { s.send(new DatagramPacket(msg, msg.length, all, CamDiscovery.PORT)); Thread.sleep(200); }
            } catch (Exception e) { throw new RuntimeException(e); }
        });
        chatter.start();
        try {
            // The stopped instance's entry must expire within 20 seconds while the busy device
            // keeps announcing, so removal has to follow each device's own silence and not a quiet
            // network.
            assertTrue(waitFor(() -> find(a, "在线 · 127.0.0.1:" + port) == null, 20000));
            assertNotNull(find(a, "在线 · 127.0.0.1:9001"));
        } finally {
            busy.set(false);
        }
        // After the chatter stops, every online entry must go within 20 seconds and the searching
        // prompt must show.
        assertTrue(waitFor(() -> find(a, "在线 · ") == null, 20000));
        assertTrue(find(a, "正在寻找") != null);
    }
}
