/*
 * Records a finished download in a cache file, working on an IntentService worker in the
 * foreground. For a SET_DOWNLOADED intent it takes the map the service holds for
 * AUDIO_CACHE_FILENAME, or reads that map from disk. It marks KEY as cached and DOWNLOADED at
 * PATH, then saves the file. A local broadcast reports SAVED, passing on the path and both
 * autoplay extras, or ERROR; either way the broadcast carries the key.
 */
package com.caldedex.sholawatlangitan;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/** Marks a download finished in a cache file other than the current one, and saves that file. */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.caldedex.sholawatlangitan.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(3, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action, or with no action, are dropped without a reply broadcast.
        if (!(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");
        // The reply starts as ERROR and becomes SAVED only after save returns, so an IOException
        // from load or save leaves it as ERROR.
        Intent reply = new Intent(PREFIX + "AudioCacheUpdater.broadcast.ERROR");
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            // A map the service doesn't hold is read from disk; a missing file throws
            // FileNotFoundException, which ends in the ERROR reply like any other IOException.
            if (map == null) {
                map = AudioCacheMap.load(this, filename);
            }
            // The flag is set before the state, so anything that reads the item when setState
            // notifies its listener already finds it cached.
            map.setFlag(key, true);
            map.setState(key, CacheItem.State.DOWNLOADED);
            map.setPath(key, path);
            map.save(this, filename);
            reply.setAction(PREFIX + "AudioCacheUpdater.broadcast.SAVED");
            reply.putExtra(PREFIX + "extra.PATH", path);
            reply.putExtra(PREFIX + "extra.AUTOPLAY", intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
            Parcelable autoplayIntent = intent.getParcelableExtra(PREFIX + "extra.AUTOPLAY_INTENT");
            reply.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplayIntent);
        } catch (IOException e) {
            e.printStackTrace();
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(PREFIX + "extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
