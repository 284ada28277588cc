package com.beltetec.lancam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static stubs.LanCamLauncher.find;
import static stubs.LanCamLauncher.waitFor;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.LanCamLauncher;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    @After public void end() { LanCamLauncher.killProcess(); }

    @Test public void twoLiveCamerasListEachOtherAndASilentOneIsDropped() {
        MainActivity a = CameraTest.startLive();
        Prefs.get(a).setName("客厅");
        int port = CamService.server().port();
        // Another phone on the same network, announcing under its own id.
        CamDiscovery other = new CamDiscovery(RuntimeEnvironment.getApplication());
        other.setSelfId("LC-OTHER-PHONE");
        List<CamDiscovery.Device> heard = new ArrayList<>();
        other.setListener(devices -> { heard.clear(); heard.addAll(devices); });
        other.start();
        try {
            assertTrue(waitFor(() -> find(a, "在线 · 127.0.0.1:" + port) != null, 10000));
            assertTrue(waitFor(() -> heard.size() == 1, 5000));
            assertEquals(ProManager.get(a).deviceCode(), heard.get(0).id);
            assertEquals("客厅", heard.get(0).name);
            assertEquals(port, heard.get(0).port);
        } finally {
            other.stop();
        }
        assertTrue(waitFor(() -> find(a, "在线 · ") == null, 20000));
        assertTrue(find(a, "正在寻找") != null);
    }
}
