package com.valviren.sarwendahibundaoffline;

/**
 * One entry of the audio cache: the file that a uri is downloaded to, and how far it got.
 */
public class CacheItem {
    public enum CacheItemStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String uri = "";
    public String path = "";
    public String tempPath = "";
    public int size;
    public int progress;
    public CacheItemStatus status = CacheItemStatus.READY;
    /**
     * True while the file at path holds the whole download.
     */
    public boolean cached;

    CacheItem(final String uri, final String path) {
        this.uri = uri;
        this.path = path;
    }

    /**
     * An item for no uri, returned where there is no map to ask.
     */
    public static CacheItem empty() {
        return new CacheItem("", "");
    }
}
