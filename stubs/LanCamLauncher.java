/*
 * Stand-in for the phone itself (the host program): starts LanCam under Robolectric as the
 * launcher does and plays Android's part around it. It opens MainActivity, grants runtime
 * permissions as a user would at the prompt, creates the services and activities that the app
 * starts (Robolectric only records those requests), hands ACTION_VIEW links to a "browser" that
 * prints them, and keeps the main looper running in step with real time.
 * Start command: see README.md. Tests drive the app through the same host.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.beltetec.lancam.CamService;
import com.beltetec.lancam.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LanCamLauncher {
    /** The live activities, newest last. */
    public static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private static final Map<Activity, Object> answered = new HashMap<>();
    /** Whether the user grants a permission prompt. */
    public static boolean grant = true;
    /** The links that the "browser" was asked to open. */
    public static final List<String> browser = new ArrayList<>();

    @Test
    public void run() {
        MainActivity home = launch();
        click(home, "开启摄像头");
        waitFor(() -> CamService.server() != null, 10000);
        pump(2500);
        System.out.println("LanCam " + text(home, "网页观看："));
        System.out.println("LanCam " + text(home, "访问密码："));
        System.out.println("LanCam on this machine: http://127.0.0.1:" + (CamService.server() == null ? "?" : CamService.server().port()) + "/");
        long minutes = Long.getLong("lancam.minutes", 60);
        File control = new File(System.getProperty("lancam.control", "target/lancam-control"));
        long read = control.length();
        // The speaker: what the app plays is told every 5 s (16-bit PCM: length and loudest sample).
        long[] speaker = new long[2];
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (speaker) {
                speaker[0] += data.length;
                for (int i = 0; i + 1 < data.length; i += 2) speaker[1] = Math.max(speaker[1], Math.abs((short) ((data[i] & 0xff) | (data[i + 1] << 8))));
            }
        });
        for (long t = 0; t < minutes * 60_000L; t += 200) {
            pump(200);
            if (control.length() > read) read = obey(control, read);
            synchronized (speaker) {
                if (t % 5000 == 0 && speaker[0] > 0) {
                    System.out.println("[speaker] played " + speaker[0] * 1000 / 32000 + " ms of 16 kHz sound, peak " + speaker[1]);
                    speaker[0] = speaker[1] = 0;
                }
            }
        }
    }

    /**
     * The user's hand on the screen: lines appended to the control file are done in order.
     * screen | tap LABEL | type TEXT | hold LABEL | release LABEL | back | shot FILE.png
     */
    private static long obey(File control, long from) {
        byte[] all;
        try { all = Files.readAllBytes(control.toPath()); } catch (IOException e) { return from; }
        int end = all.length;
        while (end > from && all[end - 1] != '\n') end--;
        for (String line : new String(all, (int) from, end - (int) from, StandardCharsets.UTF_8).split("\n")) {
            String cmd = line.trim(), arg = cmd.contains(" ") ? cmd.substring(cmd.indexOf(' ') + 1) : "";
            View top = top();
            try {
                if (cmd.startsWith("tap ")) click(top, arg);
                else if (cmd.startsWith("type ")) first(top, EditText.class).setText(arg);
                else if (cmd.startsWith("hold ") || cmd.startsWith("release ")) {
                    TextView t = find(top, arg);
                    t.dispatchTouchEvent(MotionEvent.obtain(0, 0, cmd.startsWith("hold ")
                            ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 1, 1, 0));
                } else if (cmd.equals("back")) {
                    Dialog d = showingDialog();
                    if (d != null) d.dismiss(); else activities.get(activities.size() - 1).get().onBackPressed();
                } else if (cmd.startsWith("shot ")) {
                    Bitmap b = Bitmap.createBitmap(Math.max(1, top.getWidth()), Math.max(1, top.getHeight()), Bitmap.Config.ARGB_8888);
                    top.draw(new Canvas(b));
                    try (FileOutputStream out = new FileOutputStream(arg)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
                }
                pump(300);
                System.out.println("> " + cmd + "\n" + texts(top(), new StringBuilder()));
            } catch (Exception | AssertionError e) {
                System.out.println("> " + cmd + ": " + e);
            }
        }
        return end;
    }

    /** The window the user sees: the newest dialog still showing, else the newest activity. */
    private static View top() {
        Dialog d = showingDialog();
        return (d != null ? d.getWindow() : activities.get(activities.size() - 1).get().getWindow()).getDecorView();
    }

    private static Dialog showingDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    private static StringBuilder texts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append("  ").append(((TextView) v).getText()).append('\n');
        else if (v.getContentDescription() != null) out.append("  [").append(v.getContentDescription()).append("]\n");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    private static <T extends View> T first(View v, Class<T> kind) {
        if (kind.isInstance(v)) return kind.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T t = first(((ViewGroup) v).getChildAt(i), kind);
            if (t != null) return t;
        }
        return null;
    }

    /**
     * Ends the app as Android ends its process: services and activities are destroyed and the
     * process-wide singletons go with it, so the next launch starts afresh.
     */
    public static void killProcess() {
        for (ServiceController<? extends Service> c : services.values()) c.destroy();
        services.clear();
        for (ActivityController<? extends Activity> c : activities) c.pause().stop().destroy();
        activities.clear();
        answered.clear();
        browser.clear();
        grant = true;
        toasts = 0;
        shadowOf(Looper.getMainLooper()).idle();
        for (String name : new String[]{"Prefs", "ProManager", "CamEngine"}) {
            try {
                Field f = Class.forName("com.beltetec.lancam." + name).getDeclaredField("instance");
                f.setAccessible(true);
                f.set(null, null);
            } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
        }
    }

    /** Runs the host until cond holds or ms of real time pass; whether it holds. */
    public static boolean waitFor(BooleanSupplier cond, long ms) {
        for (long t = 0; t < ms; t += 50) {
            if (cond.getAsBoolean()) return true;
            pump(50);
        }
        return cond.getAsBoolean();
    }

    /** The newest dialog's views. */
    public static View dialog() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    /** Opens MainActivity as the phone's launcher does. */
    public static MainActivity launch() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        activities.add(c);
        return c.get();
    }

    /** Runs the host for about ms of real time, moving Robolectric's clock along. */
    public static void pump(long ms) {
        for (long t = 0; t < ms; t += 10) {
            host();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try { Thread.sleep(10); } catch (InterruptedException e) { return; }
        }
        host();
    }

    private static int toasts;

    private static void host() {
        if (ShadowToast.shownToastCount() != toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent i; (i = app.getNextStartedService()) != null; ) {
            Class<? extends Service> cls = classOf(i, Service.class);
            ServiceController<? extends Service> c = services.get(cls);
            if (c == null) { c = Robolectric.buildService(cls, i).create(); services.put(cls, c); }
            c.withIntent(i).startCommand(0, 1);
        }
        for (Intent i; (i = app.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> c = services.remove(classOf(i, Service.class));
            if (c != null) c.destroy();
        }
        for (Intent i; (i = app.getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(i.getAction())) {
                browser.add(String.valueOf(i.getData()));
                System.out.println("[browser] opens " + i.getData());
            } else if (i.getComponent() != null) {
                activities.add(Robolectric.buildActivity(classOf(i, Activity.class), i).setup());
            }
        }
        for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
            Activity a = c.get();
            if (a.isFinishing()) { activities.remove(c); c.pause().stop().destroy(); continue; }
            ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
            if (request != null && answered.get(a) != request) {
                answered.put(a, request);
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<? extends T> classOf(Intent i, Class<T> kind) {
        try { return (Class<? extends T>) Class.forName(i.getComponent().getClassName()).asSubclass(kind); }
        catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
    }

    /** The first view in the activity whose text starts with prefix, or null. */
    public static TextView find(Activity a, String prefix) { return find(a.getWindow().getDecorView(), prefix); }

    /** The view whose text is label, else the first whose text starts with it. */
    public static TextView find(View v, String label) {
        TextView t = find(v, label, true);
        return t != null ? t : find(v, label, false);
    }

    private static TextView find(View v, String label, boolean exact) {
        if (v instanceof TextView) {
            String s = ((TextView) v).getText().toString();
            if (exact ? s.equals(label) : s.startsWith(label)) return (TextView) v;
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), label, exact);
            if (t != null) return t;
        }
        return null;
    }

    public static String text(Activity a, String prefix) { TextView t = find(a, prefix); return t == null ? "" : t.getText().toString(); }

    /** Taps the view whose text starts with label, as a user would. */
    public static void click(Activity a, String label) { click(a.getWindow().getDecorView(), label); }

    public static void click(View root, String label) {
        View t = find(root, label);
        if (t == null) {
            ArrayList<View> found = new ArrayList<>();
            root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            if (found.isEmpty()) throw new AssertionError("no view labelled " + label);
            t = found.get(0);
        }
        while (!t.isClickable() && t.getParent() instanceof View) t = (View) t.getParent();
        t.performClick();
        pump(50);
    }
}
