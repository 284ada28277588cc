/*
 * The foreground service (camera and microphone type) that keeps the camera live: it runs
 * CamEngine and one CamServer on it, shows the viewer count in its notification, reports the
 * install through CamApi.heartbeat each time the camera starts, and stops both when it ends.
 */
package com.beltetec.lancam;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

public final class CamService extends Service {
    private static final String CHANNEL = "lancam_camera";
    private static final int NOTIFICATION = 1;
    private static volatile CamServer server;

    /** Starts the camera, or switches mode and mic while it is live. */
    public static void start(Context context, CamEngine.Mode mode, boolean mic) {
        context.startForegroundService(new Intent(context, CamService.class)
                .putExtra("mode", mode.name()).putExtra("mic", mic));
    }

    public static void stop(Context context) { context.stopService(new Intent(context, CamService.class)); }

    public static CamServer server() { return server; }

    @Override
    public void onCreate() {
        super.onCreate();
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, "摄像头直播", NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION, notification(server == null ? 0 : server.viewers()),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        CamEngine.Mode mode = CamEngine.Mode.BACK;
        boolean mic = true;
        if (intent != null) {
            try { mode = CamEngine.Mode.valueOf(intent.getStringExtra("mode")); } catch (Exception ignored) {}
            mic = intent.getBooleanExtra("mic", true);
        }
        CamEngine engine = CamEngine.get(this);
        engine.start(mode, mic);
        if (server == null) {
            CamServer s = new CamServer(this, engine);
            s.setListener(count -> getSystemService(NotificationManager.class).notify(NOTIFICATION, notification(count)));
            if (!s.start()) { engine.stop(); stopSelf(); return START_NOT_STICKY; }
            server = s;
        }
        CamApi.heartbeat(this);
        return START_NOT_STICKY;
    }

    private Notification notification(int viewers) {
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("LanCam 摄像头正在直播")
                .setContentText(viewers > 0 ? viewers + " 位观看" : "暂无观看")
                .setContentIntent(open)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onDestroy() {
        CamServer s = server;
        server = null;
        if (s != null) s.stop();
        CamEngine.get(this).stop();
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
