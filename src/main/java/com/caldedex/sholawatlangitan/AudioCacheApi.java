/*
 * Declares the calls a player makes on the bound cache service: choosing the cache file, starting,
 * cancelling and deleting downloads by uri, and reading an item or setting its progress.
 */
package com.caldedex.sholawatlangitan;

import android.app.PendingIntent;

/** What the player calls on the bound AudioCacheService. */
public interface AudioCacheApi {
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.State state);
    }

    void setCurrentFilename(String filename);

    boolean download(String uri, boolean forcedOverwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String uri);

    boolean deleteCached(String uri);

    CacheItem getItem(String uri);

    void setItemProgress(String uri, int progress);
}
