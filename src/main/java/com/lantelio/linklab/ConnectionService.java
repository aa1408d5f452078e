package com.lantelio.linklab;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/**
 * Foreground service that only shows an ongoing low-importance notification. Binding is refused by
 * returning null from onBind.
 */
public final class ConnectionService extends Service {
    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        NotificationManager manager = getSystemService(NotificationManager.class);
        // The channel must exist before a notification is built against its id. Creating a channel
        // that already exists does not fail.
        manager.createNotificationChannel(new NotificationChannel("lantelio-device", "手环连接", NotificationManager.IMPORTANCE_LOW));
        PendingIntent intent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(this, "lantelio-device")
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentTitle(getString(2131558428))
            .setContentText("手环连接服务正在运行")
            .setContentIntent(intent)
            .setOngoing(true)
            .build();
        // From API 29 the foreground start names the connected-device type. Below that,
        // startForeground is called directly with id 1501.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(1501, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        } else {
            startForeground(1501, notification);
        }
    }

    /**
     * Not sticky: if the process is killed, the system will not recreate this service.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }
}
