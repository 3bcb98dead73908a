/*
 * Loads a saved cache map on an IntentService worker and reports the outcome by local broadcast.
 * The FILENAME extra names the app-private file; AudioCacheMap.load reads it and the new map is
 * handed to AudioCacheService.putCache. A reply whose action ends in LOADED, FILE_NOT_FOUND or
 * ERROR then carries the filename back, together with the MERGE_AND_DELETE flag copied from the
 * request.
 */
package com.caldedex.sholawatlangitan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Reads the app-private cache file FILENAME into a new map and registers it under that name. */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.caldedex.sholawatlangitan.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result;
        try {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // be told apart from a read error; a file that isn't a cache file also arrives here as
            // an IOException from load.
            AudioCacheService.putCache(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent reply = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(PREFIX + "extra.FILENAME", filename);
        // The flag is only passed through, false when absent, so the receiver of the reply decides
        // what to do with the loaded map.
        reply.putExtra(PREFIX + "extra.MERGE_AND_DELETE",
                intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
