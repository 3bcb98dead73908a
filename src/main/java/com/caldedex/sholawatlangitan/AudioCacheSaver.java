/*
 * Saves a cache map that AudioCacheService already holds to its app-private file, on an
 * IntentService worker running in the foreground. The map is looked up by the FILENAME extra and
 * written with AudioCacheMap.save. A local broadcast ending in SAVED or ERROR then reports the
 * result and carries the filename. AudioCacheUpdater shows the same foreground notification built
 * here.
 */
package com.caldedex.sholawatlangitan;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/** Writes the cache map registered under FILENAME to that app-private file. */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.caldedex.sholawatlangitan.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification that a cache service started in the foreground shows. */
    static Notification foregroundNotification(Context context) {
        // The builder is given the channel id "audio_cache"; setOnlyAlertOnce keeps a notification
        // that is posted again from alerting a second time.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Going foreground in onCreate, before any intent is handled, keeps the save running with
        // a visible notification; id 2 differs from the updater's 3, so the two services post
        // separate notifications.
        startForeground(2, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // ERROR is the default, so a filename with no map held by the service and a failed write
        // both end in an ERROR broadcast.
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(PREFIX + "extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
