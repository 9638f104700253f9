package com.valviren.sarwendahibundaoffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the app's files directory, and answers
 * SAVED, ERROR or CANCELLED with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final int NOTIFICATION_ID = 1;

    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a cache file service started in the foreground.
     */
    static Notification foregroundNotification(final Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("com.valviren.sarwendahibundaoffline.extra.FILENAME");
        String result = "SAVED";
        final AudioCacheMap map = AudioCacheService.getCache(filename);
        if (stopped) {
            result = "CANCELLED";
        } else if (map == null) {
            result = "ERROR";
        } else {
            try {
                map.write(getFileStreamPath(filename));
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        final Intent in = new Intent("com.valviren.sarwendahibundaoffline.AudioCacheSaver.broadcast." + result);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.valviren.sarwendahibundaoffline.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(in);
    }
}
