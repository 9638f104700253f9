package com.valviren.sarwendahibundaoffline;

public interface AudioCacheStatusListener {
    void onStatusChanged(String uri, CacheItem.CacheItemStatus status);
}
