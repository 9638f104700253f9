package com.valviren.sarwendahibundaoffline;

import android.app.PendingIntent;

/**
 * What a bound client can do with the audio cache. AudioCacheService implements it.
 */
public interface AudioCache {
    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadItem(String uri);

    boolean deleteItem(String uri);

    CacheItem getItem(String uri);

    boolean hasItem(String uri);

    boolean isItemCached(String uri);

    String getItemPath(String uri);

    String getItemKey(String filename);

    String getCacheDirectory();

    void setItemSize(String uri, int size);

    void setItemProgress(String uri, int progress, CacheItem.CacheItemStatus status);

    void setItemStatus(String uri, CacheItem.CacheItemStatus status);

    void setItemFlag(String uri, boolean value);
}
