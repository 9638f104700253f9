package com.valviren.sarwendahibundaoffline;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items keyed by uri, in the order they were last used. Past the capacity the item used
 * least recently is dropped and its cached file deleted. The map is written to and read from a
 * cache file, one tab-separated line an item: uri, path, size, progress, status, cached.
 */
public class AudioCacheMap {
    public interface AudioCacheMapListener {
        void onFileDeleted(String uri, String filename, boolean result);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheMapListener listener;
    public AudioCacheStatusListener statusListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, final AudioCacheMapListener listener) {
        this.listener = listener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                final CacheItem item = eldest.getValue();
                if (item.cached) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onResult(boolean result) {
                            if (AudioCacheMap.this.listener != null) {
                                AudioCacheMap.this.listener.onFileDeleted(item.uri, item.path, result);
                            }
                        }
                    }).execute(item.path);
                }
                return true;
            }
        };
    }

    /**
     * The item for the uri, made when there is none.
     */
    private CacheItem item(final String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri, pathFor(uri));
            items.put(uri, item);
        }
        return item;
    }

    /**
     * The uri's file in the cache directory: its last path segment, behind the uri's hash so that
     * equal names from different places don't meet.
     */
    private String pathFor(final String uri) {
        final String name = Uri.parse(uri).getLastPathSegment();
        final String hash = Integer.toHexString(uri.hashCode());
        return new File(getDirectory(), name == null ? hash : hash + "_" + name).getAbsolutePath();
    }

    /**
     * The folder that downloads go to.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    public synchronized void setSize(final String uri, final int size) {
        item(uri).size = size;
    }

    public synchronized void setProgress(final String uri, final int progress, final CacheItem.CacheItemStatus status) {
        item(uri).progress = progress;
        setStatus(uri, status);
    }

    public synchronized void setStatus(final String uri, final CacheItem.CacheItemStatus status) {
        final CacheItem item = item(uri);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    }

    public synchronized void setFlag(final String uri, final boolean value) {
        item(uri).cached = value;
    }

    public synchronized void setTempPath(final String uri, final String path) {
        item(uri).tempPath = path;
    }

    public String createTempPath(final String uri) {
        return getPath(uri) + ".tmp";
    }

    public synchronized boolean isCached(final String uri) {
        final CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    public synchronized boolean hasItem(final String uri) {
        return items.containsKey(uri);
    }

    public synchronized CacheItem getItem(final String uri) {
        final CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getPath(final String uri) {
        final CacheItem item = items.get(uri);
        return item != null ? item.path : pathFor(uri);
    }

    /**
     * The uri whose file is at the path, or empty.
     */
    public synchronized String getKey(final String path) {
        for (CacheItem item : items.values()) {
            if (item.path.equals(path)) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Carries the other map's items into this one, over any for the same uri.
     */
    public synchronized void mergeFrom(final AudioCacheMap other) {
        for (CacheItem item : other.items.values()) {
            items.put(item.uri, item);
        }
    }

    public synchronized void write(final File file) throws IOException {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            for (CacheItem item : items.values()) {
                writer.write(item.uri + "\t" + item.path + "\t" + item.size + "\t" + item.progress + "\t"
                        + item.status.name() + "\t" + item.cached + "\n");
            }
        }
    }

    /**
     * Adds the items of the file. A line that is not of the format makes an IOException.
     */
    public synchronized void read(final File file) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                final String[] fields = line.split("\t", -1);
                final CacheItem item = new CacheItem(fields[0], fields[1]);
                item.size = Integer.parseInt(fields[2]);
                item.progress = Integer.parseInt(fields[3]);
                item.status = CacheItem.CacheItemStatus.valueOf(fields[4]);
                item.cached = Boolean.parseBoolean(fields[5]);
                items.put(item.uri, item);
            }
        } catch (RuntimeException e) {
            throw new IOException("Unreadable cache file " + file, e);
        }
    }
}
