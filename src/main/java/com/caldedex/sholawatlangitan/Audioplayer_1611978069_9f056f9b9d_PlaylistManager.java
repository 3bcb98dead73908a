/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Cancel requests are caught in onStartCommand on the main thread, so they can stop work that is
 * already running. Each step records a PlaylistStatus both in a field and in shared preferences
 * under the key STATUS, and the static readStatus helpers read it back from any context. A load
 * reads a file into the static loadedPlaylist; an expand builds a fuller playlist from it using
 * four string-array resources and can chain into a save; a save writes loadedPlaylist to a file.
 * Results go out as local broadcasts, and error broadcasts carry the status name.
 */
package com.caldedex.sholawatlangitan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This IntentService loads, expands and saves playlists on a secondary thread.
 * It keeps its current status in shared preferences and sends local broadcasts
 * indicating task status.
 */

public class Audioplayer_1611978069_9f056f9b9d_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name shares this prefix, which getIntentPrefix exposes; the extra
     * keys below use a different prefix.
     */
    private static final String ACTION_PREFIX = "com.caldedex.sholawatlangitan.Audioplayer_1611978069_9f056f9b9d.PlaylistManager.";
    private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static final String BROADCAST_PLAYLIST_SAVED   = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    static final String BROADCAST_PLAYLIST_LOADED  = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    static final String BROADCAST_PLAYLIST_NOT_LOADED  = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Sent for every failure and cancellation; EXTRA_STATUS tells which stage failed, and a
     * filename or playlist id is added when one is known.
     */
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Static, so it is shared by all instances and static callers and outlives a single service
     * run while the process lives; a successful load or expand sets it, and the expand and save
     * actions read it.
     */
    private static Playlist loadedPlaylist = null;
    static Playlist getLoadedPlaylist() { return loadedPlaylist; }

    static final String EXTRA_FILES_RES_ID = "com.caldedex.sholawatlangitan.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.caldedex.sholawatlangitan.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.caldedex.sholawatlangitan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.caldedex.sholawatlangitan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = "com.caldedex.sholawatlangitan.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILENAME = "com.caldedex.sholawatlangitan.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.caldedex.sholawatlangitan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.caldedex.sholawatlangitan.PlaylistManager.extra.STATUS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.caldedex.sholawatlangitan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * These fields are written on the worker thread in onHandleIntent and read on the main thread
     * in onStartCommand and onDestroy, hence volatile. Once cancelled is set, it stays true for
     * the life of this service instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistIO storage = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;

    public Audioplayer_1611978069_9f056f9b9d_PlaylistManager() {
        super(Audioplayer_1611978069_9f056f9b9d_PlaylistManager.class.getSimpleName());
    }

    /* Also see loadPlaylist() */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1611978069_9f056f9b9d_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so any saved playlist is
        // accepted; if this extra were missing, onHandleIntent would default to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the file through a new PlaylistIO kept in storage so that a cancel can mark it.
     * Returns null after setting STALE, NOT_FOUND or ERROR_LOADING when no playlist is built. If
     * the reader still reports loading or saving after read returns, nothing is built and the
     * status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxage_msec) {
        Playlist playlist = null;
        storage = new Playlist.PlaylistIO();
        if (storage != null) {
            try {
                // The current time is taken before the read, so time spent reading does not count
                // toward the age.
                long now = System.currentTimeMillis();
                storage.read(this, filename);
                if (!storage.isLoading() && !storage.isSaving()) {
                    /* A positive max age rejects playlists older than it or dated in the future */
                    long age_msec = now - storage.timestamp;
                    long max_age = (maxage_msec > 0) ? maxage_msec : 0;
                    // Example: with a max age of 86400000 and a file stamped 172800000 ms ago, the
                    // age exceeds the limit and the result is STALE; a stamp 5000 ms in the future
                    // gives an age of -5000 and is also STALE.
                    if (max_age > 0 && (age_msec < 0 || age_msec > max_age)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = storage.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told about the playlist here, before onHandleIntent
                        // checks for cancellation, so it is notified even if the load is later
                        // reported as cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                e.printStackTrace();
            }
        }
        return playlist;
    }

    /**
     * Returns the last status saved by any instance, so callers outside the service can check
     * progress; returns UNKNOWN when nothing has been saved yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.caldedex.sholawatlangitan.Audioplayer_1611978069_9f056f9b9d.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    /**
     * EXPANDING counts as busy both here and in isSavingOrExpanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING)  ||
               (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING)  ||
               (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    public static String getIntentPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Puts the current status name in EXTRA_STATUS, so setStatus must run before this to report
     * the right failure.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Lets other code replace the playlist that the expand and save actions work on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * commit writes synchronously, so the status is stored before the next step or broadcast runs.
     */
    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.caldedex.sholawatlangitan.Audioplayer_1611978069_9f056f9b9d.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                edit.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus value) {
        status = value;
        saveStatusPref("STATUS", status);
    }

    /**
     * Writes playlist to filename and broadcasts PLAYLIST_SAVED. Sets ERROR_SAVING and broadcasts
     * an error for a null playlist, a null or empty filename, or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Setting SAVING before the write matters to onDestroy, which leaves storage alone while
        // the status is SAVING, so the write is not cut short.
        setStatus(PlaylistStatus.SAVING);
        storage = new Playlist.PlaylistIO(playlist);

        if (storage == null) {
            return;
        }
        try {
            storage.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster must exist before onHandleIntent runs, because every branch there
        // broadcasts.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled here; other busy storage work is marked cancelled,
        // and a busy or waiting expander is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null && (storage.isLoading() || storage.isSaving())) {
                storage.state = Playlist.PlaylistIO.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isBusy() || expander.isWaiting())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            /* Defaults to one day */
            long maxage_msec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // A missing or empty filename fails at once with ERROR_LOADING.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxage_msec);
            // The load counts as cancelled if a cancel arrived, if the reader never left its
            // loading state, or if an expander from an earlier expand on this instance was
            // cancelled; each case gives CANCELLED_LOADING.
            if (cancelled || storage != null && storage.isLoading() || expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // loadedPlaylist is set before the broadcast, so receivers that call
                // getLoadedPlaylist see the new playlist.
                loadedPlaylist = playlist;
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(broadcast);
            } else {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status carries the reason no playlist came back, such as STALE or NOT_FOUND.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcast);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion needs a playlist from an earlier load or from setLoadedPlaylist; without
            // one, it fails with ERROR_EXPANDING.
            Playlist incomplete = loadedPlaylist;

            if (incomplete == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // All four resource ids must be supplied, because each one is passed to
            // getStringArray.
            int files_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titles_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descs_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int types_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns off the follow-up save. A null filename keeps the flag as
            // given, and if the flag is true, savePlaylist then reports ERROR_SAVING.
            boolean save_after_expanding = ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expanded = null;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, incomplete.id);
                return;
            } else {
                Resources resources = getResources();

                if (resources != null) {
                    // The new expander is stored in the field before expanding, so onStartCommand
                    // or onDestroy can cancel it mid-run. It takes the id, folder, base URL, saved
                    // path, root name and version from the loaded playlist.
                    expander = new Playlist.PlaylistExpander(incomplete.id, incomplete.folder);
                    if (expander != null) {
                        String[] files = resources.getStringArray(files_id);
                        String[] titles = resources.getStringArray(titles_id);
                        String[] descriptions = resources.getStringArray(descs_id);
                        String[] trackTypes = resources.getStringArray(types_id);
                        expander.baseUrl = incomplete.baseUrl;
                        expander.savedPath = incomplete.savedPath;
                        expander.rootName = incomplete.rootName;
                        expander.version = incomplete.version;
                        expanded = expander.expandTracks(files, titles, descriptions, trackTypes)
                                          .build();
                    }
                }
            }

            // A cancel during expandTracks is caught here, after build, and reported instead of
            // the result.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, incomplete.id);
                return;
            }

            if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // Notified with the expanded playlist.
                AudioService.onPlaylistExpanded(expanded);

                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // As with load, the expanded playlist replaces loadedPlaylist before the
                // broadcast, and a follow-up save writes this expanded playlist.
                loadedPlaylist = expanded;
                broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                broadcaster.sendBroadcast(broadcast);

                if (save_after_expanding) {
                    savePlaylist(expanded, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, incomplete.id);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever loadedPlaylist holds now, expanded or not; if it is null, the result
            // is ERROR_SAVING.
            Playlist incomplete = loadedPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(incomplete, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            /* Handled in onStartCommand */
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService runs onHandleIntent one intent at a time on its worker thread, so a cancel
        // queued there would wait behind the task it should stop; it is handled here on the main
        // thread instead.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (storage != null) {
                storage.state = Playlist.PlaylistIO.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf asks the service to stop, which leads to onDestroy.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
