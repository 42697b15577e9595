/*
 * Keeps the process running as a foreground service with an ongoing, low-importance notification,
 * and refuses binding. Each start command rebuilds the notification and calls startForeground
 * through the API the device level offers. It returns START_NOT_STICKY, so the system does not
 * recreate the service after killing it.
 */
package dev.dravemex.office;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/** 로그인하는 동안 연결을 유지하는 포그라운드 서비스. 플러그인이 켜고 끈다. */
public class LinkService extends Service {
    private static final String CHANNEL = "dravemex_link";
    /**
     * One fixed ID, so repeated start commands replace the same notification rather than adding
     * new ones.
     */
    private static final int NOTIFICATION_ID = 4713;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder b;
        // Notification channels exist only from API 26. Creating a channel that already exists
        // with the same ID does not make a second one, so this runs on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            nm.createNotificationChannel(new NotificationChannel(
                    CHANNEL, "연결 유지", NotificationManager.IMPORTANCE_LOW));
            b = new Notification.Builder(this, CHANNEL);
        } else {
            b = new Notification.Builder(this);
        }
        Notification n = b.setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("dravemex")
                .setContentText("로그인하는 동안 연결을 유지하고 있습니다")
                .setOngoing(true)
                .build();
        // startForegroundService 뒤에는 곧바로 포그라운드로 올라가야 한다.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The three-argument form, which declares the data-sync type, exists only from API 29;
            // older devices get the two-argument form.
            startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFICATION_ID, n);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
