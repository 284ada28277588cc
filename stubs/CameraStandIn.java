/*
 * Stand-in for the phone's cameras (a device), loaded through robolectric.properties: a back
 * camera (id 0) and a front camera (id 1). After startPreview it delivers moving NV21 test-pattern
 * frames to the preview callback at the requested size and rate, tinted blue for the back camera
 * and red for the front one.
 */
package stubs;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {
    private volatile Thread feeder;
    private int facing;

    /**
     * Fixed at two cameras here; Android returns the device's actual count.
     */
    @Implementation
    protected static int getNumberOfCameras() { return 2; }

    @Implementation
    protected static void getCameraInfo(int id, Camera.CameraInfo info) {
        // Only facing is set; Android also fills orientation.
        info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    @Implementation
    protected static Camera open(int id) {
        Camera camera = ShadowCamera.open(id);
        ((CameraStandIn) Shadow.extract(camera)).facing = id;
        return camera;
    }

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters p = super.getParameters();
        // Always reports these two preview sizes, whatever the hardware supports.
        p.set("preview-size-values", "640x480,1280x720");
        return p;
    }

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        Camera.Parameters p = getParameters();
        Camera.Size size = p.getPreviewSize();
        int[] range = new int[2];
        p.getPreviewFpsRange(range);
        // The FPS range is in thousandths of a frame per second, so 30000 gives 33 ms between
        // frames.
        long period = 1000L * 1000L / Math.max(1000, range[1]);
        Thread t = new Thread(() -> feed(size.width, size.height, period), "camera-stand-in-" + facing);
        feeder = t;
        t.setDaemon(true);
        t.start();
    }

    private void feed(int w, int h, long periodMs) {
        int v = facing == 0 ? 110 : 210, u = facing == 0 ? 210 : 110;
        for (int frame = 0; feeder == Thread.currentThread(); frame++) {
            byte[] nv21 = new byte[w * h * 3 / 2];
            int bar = (frame * 8) % w;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    nv21[y * w + x] = (byte) (Math.abs(x - bar) < 12 ? 235 : ((x + y + frame * 4) & 0x7f) + 40);
                }
            }
            for (int i = w * h; i < nv21.length; i += 2) { nv21[i] = (byte) v; nv21[i + 1] = (byte) u; }
            invokePreviewCallback(nv21);
            try { Thread.sleep(periodMs); } catch (InterruptedException e) { return; }
        }
    }

    @Implementation
    @Override
    protected void stopPreview() {
        feeder = null;
        super.stopPreview();
    }

    @Implementation
    @Override
    protected void release() {
        feeder = null;
        super.release();
    }
}
