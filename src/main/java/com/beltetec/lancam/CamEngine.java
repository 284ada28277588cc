/*
 * The phone's camera and microphone. Video comes from android.hardware.Camera preview callbacks
 * (NV21), encoded to JPEG with YuvImage; DUAL opens the back and front cameras together and puts
 * both pictures side by side in one frame. Audio is 16 kHz mono 16-bit PCM: the mic fills a short
 * ring addressed by a running byte count (drainPcm), and playPcm plays talk audio on the speaker.
 */
package com.beltetec.lancam;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.ByteArrayOutputStream;
import java.util.List;

public final class CamEngine {
    public enum Mode { FRONT, BACK, DUAL }

    public interface Listener { void onFrame(byte[] jpeg); void onState(boolean running, String msg); }

    private static final int RATE = 16000;
    /** Two seconds of 16 kHz mono 16-bit audio. */
    private static final int RING = RATE * 2 * 2;
    private static CamEngine instance;

    private final Context app;
    private final Handler handler;
    private volatile Listener listener;
    private volatile boolean running, mic;
    private volatile Mode mode = Mode.BACK;
    private volatile int width, height, fps;
    private volatile byte[] latest;
    private Camera[] cameras = new Camera[0];
    /** DUAL: the newest NV21 picture of the back (0) and front (1) camera. */
    private final byte[][] halves = new byte[2][];

    private final byte[] ring = new byte[RING];
    private long written;
    private volatile AudioRecord record;
    private final Object speaker = new Object();
    private AudioTrack track;

    private CamEngine(Context app) {
        this.app = app;
        HandlerThread thread = new HandlerThread("lancam-camera");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public static synchronized CamEngine get(Context context) {
        if (instance == null) instance = new CamEngine(context.getApplicationContext());
        return instance;
    }

    public static synchronized CamEngine peek() { return instance; }

    public void setListener(Listener listener) { this.listener = listener; }
    public boolean isRunning() { return running; }
    public Mode mode() { return mode; }
    public int width() { return width; }
    public int height() { return height; }
    public int fps() { return fps; }
    public boolean isMic() { return mic; }
    public byte[] latestFrame() { return latest; }

    /** Opens the cameras of the mode (restarting any that run) on the camera thread. */
    public void start(Mode m, boolean micOn) {
        handler.post(() -> {
            closeCameras();
            mode = m;
            try {
                open(m);
            } catch (RuntimeException e) {
                closeCameras();
                setMic(false);
                state(false, "无法打开摄像头：" + e.getMessage());
                return;
            }
            running = true;
            setMic(micOn);
            state(true, "");
        });
    }

    public void stop() {
        handler.post(() -> {
            boolean was = running;
            closeCameras();
            setMic(false);
            releaseTrack();
            if (was) state(false, "");
        });
    }

    private void open(Mode m) {
        boolean pro = ProManager.get(app).isPro();
        int w = pro ? 1280 : 640, h = pro ? 720 : 480;
        int[] facings = m == Mode.DUAL
                ? new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}
                : new int[]{m == Mode.FRONT ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK};
        cameras = new Camera[facings.length];
        halves[0] = halves[1] = null;
        for (int i = 0; i < facings.length; i++) {
            int id = find(facings[i]);
            if (id < 0) throw new RuntimeException(facings[i] == Camera.CameraInfo.CAMERA_FACING_FRONT ? "没有前置摄像头" : "没有后置摄像头");
            Camera cam = Camera.open(id);
            cameras[i] = cam;
            Camera.Parameters p = cam.getParameters();
            Camera.Size size = closest(p.getSupportedPreviewSizes(), w, h);
            if (size != null) { w = size.width; h = size.height; }
            p.setPreviewSize(w, h);
            p.setPreviewFormat(ImageFormat.NV21);
            int[] range = bestFps(p.getSupportedPreviewFpsRange());
            if (range != null) p.setPreviewFpsRange(range[0], range[1]);
            cam.setParameters(p);
            fps = range != null ? range[1] / 1000 : p.getPreviewFrameRate();
            try { cam.setPreviewTexture(new SurfaceTexture(10 + i)); } catch (Exception ignored) {}
            final int index = i, fw = w, fh = h;
            cam.setPreviewCallback((data, c) -> onPreview(index, data, fw, fh));
            cam.startPreview();
        }
        width = m == Mode.DUAL ? w * 2 : w;
        height = h;
    }

    private static int find(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) return i;
        }
        return -1;
    }

    private static Camera.Size closest(List<Camera.Size> sizes, int w, int h) {
        Camera.Size best = null;
        if (sizes != null) for (Camera.Size s : sizes) {
            if (best == null || Math.abs(s.width * s.height - w * h) < Math.abs(best.width * best.height - w * h)) best = s;
        }
        return best;
    }

    /** The supported range with the highest top rate up to 30 fps. */
    private static int[] bestFps(List<int[]> ranges) {
        int[] best = null;
        if (ranges != null) for (int[] r : ranges) {
            if (r[1] <= 30000 && (best == null || r[1] > best[1])) best = r;
        }
        return best;
    }

    private void onPreview(int index, byte[] nv21, int w, int h) {
        if (!running || nv21 == null) return;
        if (mode != Mode.DUAL) { publish(nv21, w, h); return; }
        halves[index] = nv21;
        // The back camera paces DUAL: each of its frames is joined with the front's newest.
        if (index == 0 && halves[1] != null) publish(sideBySide(halves[0], halves[1], w, h), w * 2, h);
    }

    /** Joins two NV21 pictures row by row, luma rows then interleaved chroma rows. */
    private static byte[] sideBySide(byte[] left, byte[] right, int w, int h) {
        byte[] out = new byte[w * 2 * h * 3 / 2];
        int rows = h + h / 2;
        for (int r = 0; r < rows; r++) {
            System.arraycopy(left, r * w, out, r * w * 2, w);
            System.arraycopy(right, r * w, out, r * w * 2 + w, w);
        }
        return out;
    }

    private void publish(byte[] nv21, int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!new YuvImage(nv21, ImageFormat.NV21, w, h, null).compressToJpeg(new Rect(0, 0, w, h), 70, out)) return;
        byte[] jpeg = out.toByteArray();
        latest = jpeg;
        Listener l = listener;
        if (l != null) l.onFrame(jpeg);
    }

    private void closeCameras() {
        running = false;
        for (Camera cam : cameras) {
            if (cam == null) continue;
            try { cam.setPreviewCallback(null); cam.stopPreview(); } catch (Exception ignored) {}
            cam.release();
        }
        cameras = new Camera[0];
        latest = null;
    }

    private void state(boolean on, String msg) {
        Listener l = listener;
        if (l != null) l.onState(on, msg);
    }

    /** Turns mic capture on or off; it only records while the camera runs. */
    public synchronized void setMic(boolean on) {
        mic = on;
        if (on && running && record == null) {
            AudioRecord r = newMic();
            if (r.getState() != AudioRecord.STATE_INITIALIZED) { r.release(); return; }
            r.startRecording();
            record = r;
            new Thread(() -> capture(r), "lancam-mic").start();
        } else if ((!on || !running) && record != null) {
            record.stop();
            record.release();
            record = null;
        }
    }

    private void capture(AudioRecord r) {
        byte[] buf = new byte[640];
        while (record == r) {
            int n = r.read(buf, 0, buf.length);
            if (n <= 0) break;
            synchronized (ring) {
                for (int i = 0; i < n; i++) ring[(int) ((written + i) % RING)] = buf[i];
                written += n;
            }
        }
    }

    /** The mic bytes after since (at most what the ring holds); latest[0] gets the newest count. */
    public byte[] drainPcm(long since, long[] latest) {
        synchronized (ring) {
            latest[0] = written;
            long from = Math.max(Math.min(since, written), written - RING);
            from = Math.max(0, from);
            byte[] out = new byte[(int) (written - from)];
            for (int i = 0; i < out.length; i++) out[i] = ring[(int) ((from + i) % RING)];
            return out;
        }
    }

    /** Plays 16 kHz mono 16-bit PCM on the speaker. */
    public void playPcm(byte[] pcm) {
        synchronized (speaker) {
            if (track == null) {
                track = newSpeaker();
                track.play();
            }
            track.write(pcm, 0, pcm.length & ~1);
        }
    }

    /** The mic at the 16 kHz mono 16-bit format that CamServer's audio and talk carry. */
    static AudioRecord newMic() {
        int min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        return new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(min, 6400));
    }

    /** A streaming speaker track in the same format. */
    static AudioTrack newSpeaker() {
        int min = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        return new AudioTrack(AudioManager.STREAM_MUSIC, RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(min, 6400), AudioTrack.MODE_STREAM);
    }

    private void releaseTrack() {
        synchronized (speaker) { if (track != null) { track.release(); track = null; } }
    }
}
