package com.caldedex.sholawatlangitan;

/** One uri's entry in an AudioCacheMap. */
public class CacheItem {
    public enum State { QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR }

    State state = State.READY;
    /** Set when the uri's file is downloaded. */
    boolean cached;
    /** The download's progress, in percent. */
    int progress;
    /** The file the uri is downloaded to. */
    String path = "";

    /** Returns an item for a uri the cache doesn't hold. */
    static CacheItem empty() {
        return new CacheItem();
    }
}
