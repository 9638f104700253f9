package com.valviren.sarwendahibundaoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map and registers it under that name, then answers
 * LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("com.valviren.sarwendahibundaoffline.extra.FILENAME");
        final boolean merge = intent.getBooleanExtra("com.valviren.sarwendahibundaoffline.extra.MERGE_AND_DELETE", false);
        final File file = getFileStreamPath(filename);
        String result = "LOADED";
        // A merge source that AudioCacheService recorded as not found is not looked for again.
        if (merge && getSharedPreferences("AudioCacheService", MODE_PRIVATE).getBoolean("notfound_" + filename, false)
                || !file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            try {
                map.read(file);
                AudioCacheService.registerCache(filename, map);
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        final Intent in = new Intent("com.valviren.sarwendahibundaoffline.AudioCacheLoader.broadcast." + result);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.valviren.sarwendahibundaoffline.extra.FILENAME", filename);
        in.putExtra("com.valviren.sarwendahibundaoffline.extra.MERGE_AND_DELETE", merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(in);
    }
}
