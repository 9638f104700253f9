package com.valviren.sarwendahibundaoffline;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded and cached in the map of the cache file AUDIO_CACHE_FILENAME
 * (the one registered, else the one in that file) and writes the file. Answers SAVED with KEY, PATH,
 * AUTOPLAY and AUTOPLAY_INTENT, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 2;
    private static final String EXTRA = "com.valviren.sarwendahibundaoffline.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(EXTRA + "KEY");
        final Intent in = new Intent();
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra(EXTRA + "KEY", key);
        try {
            final File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                if (file.exists()) {
                    map.read(file);
                }
            }
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            map.write(file);
            in.setAction("com.valviren.sarwendahibundaoffline.AudioCacheUpdater.broadcast.SAVED");
            in.putExtra(EXTRA + "PATH", intent.getStringExtra(EXTRA + "PATH"));
            in.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            in.putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        } catch (IOException e) {
            e.printStackTrace();
            in.setAction("com.valviren.sarwendahibundaoffline.AudioCacheUpdater.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(in);
    }
}
