/*
 * Runs an Android service that owns the working map of cached audio items for one named cache
 * file, and coordinates separate services that download files and that load, save and update cache
 * files. Requests arrive through onStartCommand actions or through direct calls on the bound
 * service, and work is handed to the other services by intent. Their results come back as local
 * broadcasts to four inner receivers, which are registered in onCreate and removed in onDestroy.
 * Those receivers update the working map, re-broadcast results under this service's own actions,
 * and keep shared bookkeeping: the names being saved and loaded, the set of tracked download uris,
 * and a count of active downloads that drives the foreground notification. A change timestamp set
 * by status callbacks and a save timestamp set by saver results decide whether a save is needed. A
 * static registry maps cache filenames to maps, so a map can be found again by name across
 * switches and service instances.
 */
package com.caldedex.sholawatlangitan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one working map at a time in the cache field. Every public query falls back to an empty or
 * false result when that field is null, which is the state after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Static, so it outlives any single service instance. It stays null until the first putCache
     * call, and getCache treats a null registry as "nothing registered".
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Assigned in onCreate, and every broadcast helper and receiver registration goes through it.
     * Broadcasts are therefore local to this process and must not be sent before onCreate has run.
     */
    LocalBroadcastManager broadcaster;
    /**
     * When set, it receives each status change after the local STATUS_CHANGE broadcast has been
     * sent.
     */
    private AudioCacheApi.StatusListener externalListener;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Name of the cache file that the working map belongs to. An empty string means no name has
     * been chosen yet, and several actions fall back to this name when their FILENAME extra is
     * missing.
     */
    private String currentFilename;
    /**
     * Name of a loader to start once the running save finishes. The saver receiver starts it and
     * clears it, and startLoader clears it when it starts a loader for that same name.
     */
    private String queuedFilename;
    /**
     * Name currently handed to a saver. startSaver refuses a second save for the same name until a
     * SAVED, CANCELLED or ERROR result for it resets this field to empty.
     */
    private String savingFilename;
    /**
     * Name currently handed to a loader. It plays the same guard role for startLoader, and it is
     * reset by the loader receiver's LOADED, CANCELLED, FILE_NOT_FOUND and ERROR handling for that
     * name.
     */
    private String loadingFilename;
    private AudioCacheMap cache;
    private AudioCacheMap.DeleteListener deleteListener;
    /**
     * Counts calls to startForegroundNotification that have not yet been matched by a finished,
     * cancelled or failed tracked download. When a decrement brings it to zero or below, it is
     * clamped to zero, a pending save is started and the foreground notification is removed.
     */
    private int activeDownloads;
    /**
     * Uris with a download in flight. It is created lazily and set back to null whenever removing
     * a uri leaves it empty, so a null set and an empty set mean the same thing.
     */
    private Set<String> pendingDownloads;
    /**
     * Set to the current time by every status change, and again by a completed load, so that
     * loaded entries count as unsaved.
     */
    private long lastChangeTime;
    /**
     * Set when the saver reports SAVED for the name being saved. For example, a change at 5000 ms
     * and a save at 6000 ms leave nothing pending; a further change at 7000 ms makes a save
     * pending again.
     */
    private long lastSaveTime;

    /**
     * Runs before onCreate, so the working map built here has the delete listener but not yet the
     * status listener, which onCreate attaches. The statusListener field initializer has already
     * run at this point.
     */
    public AudioCacheService() {
        currentFilename = "";
        queuedFilename = "";
        deleteListener = new AudioCacheMap.DeleteListener() {
            @Override
            public final void onFileDeleted(String uri, String filePath, boolean success) {
                if (success) {
                    broadcastDeleted(uri, filePath);
                } else {
                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
                }
            }
        };
        // Built here so that a map exists before any call. onCreate replaces it only if it is null
        // or the shared EMPTY instance.
        cache = new AudioCacheMap(getCacheCapacity(), deleteListener);
    }

    /**
     * Every map built by this service uses this fixed capacity of 1024.
     */
    static int getCacheCapacity() {
        return 1024;
    }

    /**
     * Records in this service's private preferences, under the key "notfound_" followed by the
     * filename, that the file should not be requested again. requestLoad reads that key and skips
     * such names. A null or empty name is ignored, and apply() writes asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, and also when nothing has ever been registered.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && caches != null) {
            // ConcurrentHashMap.get returns null for a name that is not registered, so callers
            // treat null as "not registered" in every case.
            return caches.get(filename);
        }
        return null;
    }

    /**
     * Registers or, when map is null, unregisters a map under a non-empty name. The registry is
     * created on the first call with a usable name, so putCache("a", null) as the very first call
     * creates an empty registry and removes nothing.
     */
    public static void putCache(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (map != null) {
                    caches.put(filename, map);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Starts a saver for the given name unless that name is already being saved. A repeated
     * request for the same name while a save runs is dropped, not queued. The map is registered
     * under the name before the intent is sent, so the name in the FILENAME extra resolves through
     * getCache to this exact map.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            putCache(filename, map);
            saverIntent.putExtra("com.caldedex.sholawatlangitan.extra.FILENAME", filename);
            savingFilename = filename;
            // ContextCompat starts it as a foreground service on Android O and later and as a
            // plain service before that.
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Starts a loader for a non-empty name unless that same name is already loading. If the name
     * was also the queued one, the queue is cleared so the saver receiver will not start it a
     * second time.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.caldedex.sholawatlangitan.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loaderIntent);
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Makes the cache registered for filename the working cache. If none is registered, a new map
     * is created, absorbing the outgoing map's entries when fromCurrentCache is set, registered and
     * a loader is started to fill it from storage. Otherwise
     * the registered map takes over this service's listeners, so its status and delete events
     * reach this service's broadcasts, and it absorbs the outgoing map's entries when
     * fromCurrentCache is set.
     */
    private void switchCache(String filename, boolean fromCurrentCache) {
        AudioCacheMap existing = getCache(filename);
        if (existing == null) {
            // The outgoing map is kept so its entries can be merged into the fresh map before the
            // cache field loses it.
            AudioCacheMap outgoing = cache;
            // The new map gets the delete listener through its constructor, and the status
            // listener is attached just below.
            cache = new AudioCacheMap(getCacheCapacity(), deleteListener);
            if (fromCurrentCache && outgoing != null) {
                cache.mergeFrom(outgoing);
            }
            cache.statusListener = statusListener;
            // Registered before the loader starts. When LOADED later arrives for this name,
            // switchCache finds the map through getCache and takes the existing branch instead of
            // building yet another map.
            putCache(filename, cache);
            startLoader(filename);
        } else {
            existing.deleteListener = deleteListener;
            existing.statusListener = statusListener;
            // The identity check stops a map from merging into itself when the registered map
            // already is the working one.
            if (fromCurrentCache && cache != null && existing != cache) {
                existing.mergeFrom(cache);
            }
            cache = existing;
        }
        // currentFilename changes only after the working map has been replaced, in both branches,
        // so receivers comparing names always see a name that matches the map.
        currentFilename = filename;
    }

    /**
     * Compares the last change time with the last save time. For example, a change at 1200 ms
     * after a save at 1000 ms returns true, and equal times return false.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves under the current name only when changes are pending. An empty current name makes
     * startSaver do nothing.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Always saves the working map, whatever name is given, so the name only decides where the
     * saver writes.
     */
    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Built once and then reused, so setContentText and setProgress on later calls update the same
     * notification. It posts on the "audio_cache" channel that onCreate creates on Android O and
     * later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each call counts one more active download. startForeground with the same notification id
     * replaces the notification that is already shown instead of adding a new one.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Adding a uri that is already present leaves the set unchanged, so tracking the same uri
     * twice still needs only one removal.
     */
    private void trackDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Returns false for a null uri or when nothing is tracked, and never throws on either.
     */
    final boolean isTracked(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * This helper and the ones below it share a pattern: each builds an action under the
     * AudioCache broadcast prefix with the DEFAULT category and sends it only to local receivers.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.caldedex.sholawatlangitan.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.caldedex.sholawatlangitan.extra.FROM_URI", fromUri);
        intent.putExtra("com.caldedex.sholawatlangitan.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.caldedex.sholawatlangitan.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.caldedex.sholawatlangitan.extra.FROM_URI", fromUri);
        intent.putExtra("com.caldedex.sholawatlangitan.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.caldedex.sholawatlangitan.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.caldedex.sholawatlangitan.extra.FROM_URI", fromUri);
        intent.putExtra("com.caldedex.sholawatlangitan.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Reports a failure without a message and with an empty FILE extra. It is used when a
     * download, load or save fails and no message was given.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.caldedex.sholawatlangitan.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.caldedex.sholawatlangitan.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, this variant carries both a message and the uri or name it concerns.
     */
    final void broadcastErrorMessage(String name, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.caldedex.sholawatlangitan.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.caldedex.sholawatlangitan.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.caldedex.sholawatlangitan.extra.FILE", name);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.caldedex.sholawatlangitan.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.caldedex.sholawatlangitan.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.caldedex.sholawatlangitan.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.caldedex.sholawatlangitan.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Stamps lastChangeTime before broadcasting, so anything that reacts to STATUS_CHANGE and then
     * asks for an ONLY_IF_CHANGED save already sees the change as pending.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.State state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.caldedex.sholawatlangitan.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            // The state travels as its enum name, so receivers have to map it back with
            // CacheItem.State.valueOf.
            intent.putExtra("com.caldedex.sholawatlangitan.extra.STATUS", state.name());
            intent.putExtra("com.caldedex.sholawatlangitan.extra.FILE", uri);
            broadcaster.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.onStatusChanged(uri, state);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this instance, which clients use to make direct
        // calls.
        return new ServiceBinder<>(AudioCacheService.this);
    }

    /**
     * Runs in a fixed order: the broadcaster first, because receiver registration needs it; then
     * the notification channel, because download notifications post to it; then the working map
     * with its status listener; and finally the four result receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, with no badge, lights or vibration, and hidden on the lock screen.
            // Download progress therefore updates quietly.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Keeps the map built by the constructor, and replaces it only if it is missing or is the
        // shared EMPTY instance, since listeners must not be attached to that shared instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getCacheCapacity(), deleteListener);
        }
        cache.statusListener = statusListener;
        // Each receiver is registered only once, guarded by its field. onDestroy sets these fields
        // back to null, which allows registration again later.
        if (downloaderReceiver == null) {
            IntentFilter downloaderIntentFilter = new IntentFilter("com.caldedex.sholawatlangitan.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.caldedex.sholawatlangitan.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("com.caldedex.sholawatlangitan.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.caldedex.sholawatlangitan.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.caldedex.sholawatlangitan.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, downloaderIntentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("com.caldedex.sholawatlangitan.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.caldedex.sholawatlangitan.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.caldedex.sholawatlangitan.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, saverIntentFilter);
                // Cleared on registration, so a name left over from an earlier instance cannot
                // block startSaver.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter("com.caldedex.sholawatlangitan.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.caldedex.sholawatlangitan.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.caldedex.sholawatlangitan.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.caldedex.sholawatlangitan.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, loaderIntentFilter);
                // Cleared for the same reason, so startLoader is not blocked by a stale name.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.caldedex.sholawatlangitan.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.caldedex.sholawatlangitan.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.caldedex.sholawatlangitan.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so download, save, load and update results stop
        // reaching this instance.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Starts a saver for the current name if anything changed. Its SAVED result can no longer
        // reach this instance, because the saver receiver is already gone.
        saveIfChanged();
        // Listeners are detached because the map may still be held in the static registry. Without
        // this step, later status or delete events on that map would call back into a destroyed
        // service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // With the field null, every public getter returns its default and every setter does
        // nothing.
        cache = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.caldedex.sholawatlangitan.AudioCache.action.START")) {
            // Nothing to do for this action.
        } else if (action.equals("com.caldedex.sholawatlangitan.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.caldedex.sholawatlangitan.extra.FILENAME");
            // Falls back to the current name when the extra is missing or empty. For example, no
            // extra with the current name "x" saves "x". If both are empty, startSaver ignores the
            // request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.caldedex.sholawatlangitan.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save always starts. With it, the save starts only when a
            // change is newer than the last save.
            if (!onlyIfChanged || hasPendingChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.caldedex.sholawatlangitan.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.caldedex.sholawatlangitan.extra.FILENAME");
            // Uses the same fallback as SAVE_CACHE. The loader for that name then runs unless it
            // is already loading.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoader(filename);
        } else if (action.equals("com.caldedex.sholawatlangitan.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action.
        } else if (action.equals("com.caldedex.sholawatlangitan.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.caldedex.sholawatlangitan.extra.FROM_URI");
            // OVERWRITE and AUTOPLAY default to false, and AUTOPLAY_INTENT may be absent, in which
            // case null is passed.
            download(url, intent.getBooleanExtra("com.caldedex.sholawatlangitan.extra.OVERWRITE", false), intent.getBooleanExtra("com.caldedex.sholawatlangitan.extra.AUTOPLAY", false), intent.getParcelableExtra("com.caldedex.sholawatlangitan.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.caldedex.sholawatlangitan.AudioCache.action.DELETE")) {
            // The result of the delete is not returned to the sender. It is reported later by
            // broadcast.
            deleteCached(intent.getStringExtra("com.caldedex.sholawatlangitan.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind instead of onBind when clients bind
        // again after all of them have unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The filename must not be null, because its length is read first; an empty name does nothing,
     * and the same name as the current one returns early. When a current name exists, the working
     * map is registered and saved under the old name, and the switch then happens without merging.
     * When no name was set yet, the switch merges, so entries gathered before any name was chosen
     * carry over to the new one. If the working map is null, the switch happens without merging.
     */
    public final void setCurrentFilename(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename != null && currentFilename.length() > 0) {
                    putCache(currentFilename, cache);
                    saveCache(currentFilename);
                }
                else {
                    switchCache(filename, true);
                    return;
                }
            }
            switchCache(filename, false);
        }
    }

    /**
     * Returns true when the uri is already tracked, already cached with an existing file, or a
     * download was started. It returns false when there is no cache, the uri is empty, or the
     * device is offline. The foreground notification is posted only when a download is started.
     */
    public final boolean download(String uri, boolean forcedOverwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // An already tracked uri returns true without starting a second downloader or counting
        // another foreground start.
        if (isTracked(uri)) {
            return true;
        }
        if (cache != null && uri != null && uri.length() > 0) {
            if (!forcedOverwrite && cache.isCached(uri)) {
                String path = cache.getFilePath(uri);
                // A cached entry whose file is missing falls through and is downloaded again. A
                // cached entry whose file exists is marked READY and announced with
                // ALREADY_IN_CACHE.
                if (new File(path).exists()) {
                    cache.setState(uri, CacheItem.State.READY);
                    broadcastAlreadyInCache(uri, path);
                    return true;
                }
            }
            // Offline leaves the entry untouched and returns false.
            if (NetworkUtil.isOnline()) {
                cache.setState(uri, CacheItem.State.QUEUED);
                String cacheDir = cache.getDirectory();
                // mkdirs creates any missing parent directories and simply returns false when the
                // directory already exists.
                new File(cacheDir).mkdirs();
                String localPath = cache.getTempPath(uri);
                // The entry's path is set to the temporary path first. The TO_PATH extra is then
                // read back from the map through getFilePath after that change.
                cache.setPath(uri, localPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.caldedex.sholawatlangitan.extra.FROM_URI", uri);
                intent.putExtra("com.caldedex.sholawatlangitan.extra.TO_PATH", cache.getFilePath(uri));
                intent.putExtra("com.caldedex.sholawatlangitan.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.caldedex.sholawatlangitan.extra.AUTOPLAY", autoplay);
                // Lets the result receivers compare the name carried in the result with
                // currentFilename. A download that finishes after a switch is then routed to the
                // updater instead of the working map.
                intent.putExtra("com.caldedex.sholawatlangitan.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.caldedex.sholawatlangitan.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.caldedex.sholawatlangitan.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader is always sent OVERWRITE false, whatever forcedOverwrite was.
                // forcedOverwrite only decides whether the already-cached check above is skipped.
                intent.putExtra("com.caldedex.sholawatlangitan.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.caldedex.sholawatlangitan.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // The notification is posted before the downloader starts, which puts this service
                // in the foreground while downloads run and counts this download once.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(intent);
                // Tracked after start, so a repeated request for the same uri returns early at the
                // top of this method.
                trackDownload(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * Downloads without overwrite or autoplay, returning the same true or false as download.
     */
    public final boolean enqueueDownload(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Asks a loader to read another cache file and merge it into the working map, using the
     * MERGE_AND_DELETE flag. It is skipped for names marked not found and for the current name.
     * This path does not pass through startLoader, so loadingFilename is neither checked nor set.
     * The filename must not be null.
     */
    public final void requestLoad(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences sp = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                notFound = sp.getBoolean("notfound_" + filename, false);
            }
            if (!notFound && !filename.equals(currentFilename)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.caldedex.sholawatlangitan.extra.FILENAME", filename);
                loaderIntent.putExtra("com.caldedex.sholawatlangitan.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    public final void cancelDownload(String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            CacheItem.State state = cache.getState(uri);
            // Only entries that are QUEUED or DOWNLOADING are sent a cancel. Other states are left
            // alone, and the outcome arrives later as a downloader CANCELLED broadcast.
            if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                Intent intent = new Intent("com.caldedex.sholawatlangitan.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.caldedex.sholawatlangitan.extra.FROM_URI", uri);
                intent.putExtra("com.caldedex.sholawatlangitan.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.caldedex.sholawatlangitan.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the uri has a cached entry, even when its path is empty and nothing is
     * done, or when the deletion is still running in the background. The actual outcome is
     * reported later by broadcast.
     */
    public final boolean deleteCached(String uri) {
        if (cache != null && uri != null && uri.length() > 0 && cache.isCached(uri)) {
            String filePath = cache.getFilePath(uri);
            if (filePath != null && filePath.length() > 0) {
                if (new File(filePath).exists()) {
                    new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                        @Override
                        public final void onDeleted(boolean success) {
                            if (success) {
                                cache.setFlag(uri, false);
                                cache.setState(uri, CacheItem.State.READY);
                                broadcastDeleted(uri, filePath);
                            } else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    }).execute(filePath);
                } else {
                    // A file that is already gone is treated as deleted, but no DELETED broadcast
                    // is sent on this path.
                    cache.setFlag(uri, false);
                    cache.setState(uri, CacheItem.State.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final CacheItem getItem(String uri) {
        if (cache != null) {
            return cache.getItem(uri);
        }
        // Without a working map this returns CacheItem.empty(), never null.
        return CacheItem.empty();
    }

    /**
     * isStored asks whether the map holds any item for the uri, while hasEntry below asks whether
     * the uri counts as cached. The download and delete paths rely on that difference.
     */
    public final boolean isStored(String uri) {
        if (cache != null) {
            return cache.hasItem(uri);
        }
        return false;
    }

    public final boolean hasEntry(String uri) {
        if (cache != null) {
            return cache.isCached(uri);
        }
        return false;
    }

    public final String getFilePath(String uri) {
        if (cache != null) {
            return cache.getFilePath(uri);
        }
        return "";
    }

    public final String getFileName(String uri) {
        if (cache != null) {
            return cache.getFileName(uri);
        }
        return "";
    }

    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    public final void setItemState(String uri, CacheItem.State state) {
        if (cache != null) {
            cache.setState(uri, state);
        }
    }

    public final void setItemFlag(String uri, boolean flag) {
        if (cache != null) {
            cache.setFlag(uri, flag);
        }
    }

    public final void setItemProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    public final void setItemProgressState(String uri, int progress, CacheItem.State state) {
        if (cache != null) {
            cache.setProgressState(uri, progress, state);
        }
    }

    /**
     * Handles downloader results. An event is applied to the working map only when its
     * AUDIO_CACHE_FILENAME matches the current name, or when the working map already holds an item
     * for the uri. Events for other cache files are otherwise ignored, except DOWNLOADED, which is
     * forwarded to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String downloadingFilename = intent.getStringExtra("com.caldedex.sholawatlangitan.extra.AUDIO_CACHE_FILENAME");
            // A missing filename extra counts as not current.
            boolean isCurrentFile = downloadingFilename != null && downloadingFilename.equals(currentFilename);
            if ("com.caldedex.sholawatlangitan.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.caldedex.sholawatlangitan.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentFile || cache.hasItem(uri))) {
                    String toPath = intent.getStringExtra("com.caldedex.sholawatlangitan.extra.TO_PATH");
                    cache.setState(uri, CacheItem.State.DOWNLOADING);
                    // Tracking the uri here as well means a later finish event for it is counted
                    // as tracked. Because the set ignores duplicates, a uri already tracked by
                    // download stays in it only once.
                    trackDownload(uri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.caldedex.sholawatlangitan.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory("android.intent.category.DEFAULT");
                    downloadingIntent.putExtra("com.caldedex.sholawatlangitan.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("com.caldedex.sholawatlangitan.extra.TO_PATH", toPath);
                    broadcaster.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.caldedex.sholawatlangitan.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.caldedex.sholawatlangitan.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cache.hasItem(uri)) {
                        String path = intent.getStringExtra("com.caldedex.sholawatlangitan.extra.TO_PATH");
                        // The entry is flagged and marked DOWNLOADED before the autoplay intent is
                        // sent, so whatever the autoplay intent starts already finds the entry
                        // downloaded.
                        cache.setFlag(uri, true);
                        cache.setState(uri, CacheItem.State.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.caldedex.sholawatlangitan.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.caldedex.sholawatlangitan.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A PendingIntent whose owner has cancelled it is skipped
                                    // without any report.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {

                                }
                            }
                        }
                        // Read before the uri is removed from the tracked set, since isTracked
                        // would return false afterwards.
                        boolean wasTracked = isCurrentFile || isTracked(uri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        // Only tracked downloads decrement the counter. For example, with two
                        // active downloads the first finish leaves 1 and the notification stays;
                        // the second leaves 0, which starts a save if anything changed and removes
                        // the notification.
                        if (wasTracked) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download that belongs to another cache file is handed to the updater with
                    // all the original extras, plus the owning filename, the key and the path, so
                    // the SET_DOWNLOADED action can be applied to that file. Its reply is handled
                    // by AudioCacheUpdaterReceiver. This can run in addition to the block above
                    // when the working map also holds the uri.
                    if (!isCurrentFile) {
                        String path = intent.getStringExtra("com.caldedex.sholawatlangitan.extra.TO_PATH");
                        if (downloadingFilename != null && !downloadingFilename.isEmpty() && uri != null && !uri.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updaterIntent = new Intent("com.caldedex.sholawatlangitan.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.caldedex.sholawatlangitan.extra.AUDIO_CACHE_FILENAME", downloadingFilename);
                            updaterIntent.putExtra("com.caldedex.sholawatlangitan.extra.KEY", uri);
                            updaterIntent.putExtra("com.caldedex.sholawatlangitan.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.caldedex.sholawatlangitan.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.caldedex.sholawatlangitan.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentFile || cache.hasItem(uri))) {
                    // Both values default to 0 when missing and are narrowed to int for
                    // setProgress.
                    long progress = intent.getLongExtra("com.caldedex.sholawatlangitan.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.caldedex.sholawatlangitan.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra("com.caldedex.sholawatlangitan.extra.TO_PATH");
                    String shortPath = "";
                    if (path != null) {
                        // Shows only the last path segment. For example, "/a/b/song.mp3" becomes
                        // "song.mp3", "C:\x\y.mp3" becomes "y.mp3" through the backslash fallback,
                        // and a path with no separator is shown whole.
                        int index = path.lastIndexOf('/');
                        if (index < 0) {
                            index = path.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            shortPath = path.substring(index + 1);
                        } else {
                            shortPath = path;
                        }
                    }
                    NotificationCompat.Builder builder = getNotificationBuilder();
                    Notification notification = builder.setContentText(shortPath).setProgress((int) total, (int) progress, false).build();
                    // Reposts under the same id used by startForeground, so the foreground
                    // notification itself is updated instead of a second notification appearing.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.caldedex.sholawatlangitan.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.caldedex.sholawatlangitan.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentFile || cache.hasItem(uri))) {
                    // The entry is marked CANCELLED even when the download was not tracked. Only
                    // tracked downloads release the counter and the notification.
                    cache.setState(uri, CacheItem.State.CANCELLED);
                    boolean wasTracked = isCurrentFile || isTracked(uri);
                    if (wasTracked) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.caldedex.sholawatlangitan.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.caldedex.sholawatlangitan.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cache.hasItem(uri)) {
                        // When a message is present it is broadcast without a FILE extra.
                        // Otherwise broadcastError sends an empty FILE extra and no message.
                        cache.setState(uri, CacheItem.State.ERROR);
                        String errorMessage = intent.getStringExtra("com.caldedex.sholawatlangitan.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.caldedex.sholawatlangitan.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory("android.intent.category.DEFAULT");
                            errorIntent.putExtra("com.caldedex.sholawatlangitan.extra.ERROR_MESSAGE", errorMessage);
                            broadcaster.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        boolean wasTracked = isCurrentFile || isTracked(uri);
                        if (wasTracked) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from the updater about downloads that belonged to another cache file. SAVED
     * always broadcasts DOWNLOADED, and it releases the tracked uri and the foreground count only
     * when the uri was tracked. CANCELLED and ERROR release a tracked uri without broadcasting
     * anything.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.caldedex.sholawatlangitan.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.caldedex.sholawatlangitan.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.caldedex.sholawatlangitan.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.caldedex.sholawatlangitan.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.caldedex.sholawatlangitan.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {

                            }
                        }
                    }
                    // The uri is checked before removal. An untracked uri still gets DOWNLOADED
                    // but leaves activeDownloads unchanged.
                    boolean wasTracked = isTracked(uri);
                    if (wasTracked) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }
            } else if ("com.caldedex.sholawatlangitan.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.caldedex.sholawatlangitan.extra.KEY");
                // Untracked keys are ignored entirely, so a cancel never decrements the counter
                // for a download that this instance never counted.
                if (uri != null && uri.length() > 0 && isTracked(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.caldedex.sholawatlangitan.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.caldedex.sholawatlangitan.extra.KEY");
                if (uri != null && uri.length() > 0 && isTracked(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles loader results for two kinds of request. A plain load, started through startLoader,
     * swaps in the loaded map for the current name. A merge request, started through requestLoad,
     * folds another file's map into the working one and then retires that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.caldedex.sholawatlangitan.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.caldedex.sholawatlangitan.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.caldedex.sholawatlangitan.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    // A plain load is applied only if its name is still current. A load that
                    // finishes after the user has switched away is ignored, and in that case
                    // loadingFilename stays set.
                    if (filename != null && filename.length() > 0 && filename.equals(currentFilename)) {
                        // switchCache finds the map registered under this name and merges the
                        // working entries into it, so changes made while loading are kept.
                        switchCache(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        // The loaded state is stamped as changed, so the next ONLY_IF_CHANGED save
                        // writes it back.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                } else {
                    // Merging the current file into itself is skipped. If no map is registered
                    // under the loaded name, the result is dropped.
                    if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                        AudioCacheMap existing = getCache(filename);
                        if (existing != null) {
                            existing.deleteListener = deleteListener;
                            existing.statusListener = statusListener;
                            if (existing != cache && cache != null) {
                                // Working entries are merged into the loaded map, which then
                                // becomes the working map and is registered under the current
                                // name. currentFilename itself does not change.
                                existing.mergeFrom(cache);
                            }
                            cache = existing;
                            putCache(currentFilename, cache);
                            // The merged file is looked up in the app's private files directory
                            // and deleted in the background if it exists, since its entries now
                            // live in the working map.
                            File cacheFile = getFileStreamPath(filename);
                            String filePath = cacheFile.getAbsolutePath();
                            if (cacheFile.exists()) {
                                new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                                    @Override
                                    public final void onDeleted(boolean success) {
                                        // The merged cache file is removed without reporting the result.
                                    }
                                }).execute(filePath);
                            }
                            // Marking the name as not found and removing it from the registry stop
                            // requestLoad from merging the same file a second time.
                            markNotFound(AudioCacheService.this, filename);
                            if (filename.length() > 0 && caches != null) {
                                caches.remove(filename);
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                }
            } else if ("com.caldedex.sholawatlangitan.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.caldedex.sholawatlangitan.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.caldedex.sholawatlangitan.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.caldedex.sholawatlangitan.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.caldedex.sholawatlangitan.extra.MERGE_AND_DELETE", false);
                // For a merge request, a missing file is only remembered as not found. For a plain
                // load of the name being loaded, an error is broadcast and the guard is cleared.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.caldedex.sholawatlangitan.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.caldedex.sholawatlangitan.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.caldedex.sholawatlangitan.extra.MERGE_AND_DELETE", false);
                // Errors from merge requests are ignored. Only a plain load of the name being
                // loaded reports an error and clears the guard.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles saver results, but only for the name in savingFilename, so results for any other
     * name are ignored. Each of the three outcomes clears the guard and then starts the queued
     * loader, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.caldedex.sholawatlangitan.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.caldedex.sholawatlangitan.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamps the save time so that hasPendingChanges stays false until the next
                    // status change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.caldedex.sholawatlangitan.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra("com.caldedex.sholawatlangitan.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // A load waiting behind this save starts only now, after the save has
                        // finished.
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.caldedex.sholawatlangitan.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.caldedex.sholawatlangitan.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A cancelled save leaves lastSaveTime unchanged, so the changes still count
                    // as pending.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.caldedex.sholawatlangitan.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.caldedex.sholawatlangitan.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A failed save likewise leaves changes pending, so the next saveIfChanged
                    // tries again.
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }
}
