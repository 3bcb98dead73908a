/*
 * Runs playlist loading, expanding and saving as queued requests on the IntentService worker
 * thread. Each step is recorded as a PlaylistStatus, both in a field and in private
 * SharedPreferences, so other components can query progress through the static readers.
 * onHandleIntent chooses the work by intent action: LOAD reads a file with Playlist.PlaylistIO and
 * checks its age, EXPAND builds a fuller playlist from four string-array resources with
 * Playlist.PlaylistExpander, and SAVE writes the current playlist. Results go out as local
 * broadcasts carrying the file name, the playlist id or the status name, and the resulting
 * playlist is kept in a static field that outlives the service instance. A cancel request is
 * handled in onStartCommand on the main thread, which sets flags that the worker checks after each
 * long step.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1611978070_ef90e14fc3_PlaylistManager extends IntentService {
    /**
     * Shared prefix for the preferences file name and, through ACTION_PREFIX, for every action and
     * broadcast name.
     */
    private static final String PREFS_PREFIX = "com.caldedex.sholawatlangitan.Audioplayer_1611978070_ef90e14fc3.";
	private static final String PREFS_NAME = PREFS_PREFIX + "PlaylistManager";
    /**
     * Preference key under which setStatus stores the status enum name.
     */
    private static final String STATUS = "STATUS";
	private static final String ACTION_PREFIX = PREFS_PREFIX + "PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

    private static final String EXTRA_PREFIX = "com.caldedex.sholawatlangitan.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
	/**
	 * A value of 0 or less turns off the age check in loadPlaylist, so any file timestamp is
	 * accepted.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";
	
	private static final String BROADCAST_PREFIX = ACTION_PREFIX+"broadcast.";
	
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX+"ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";

    /**
     * These fields are volatile because the worker thread assigns them while onStartCommand and
     * onDestroy read them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistIO playlistIO;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL request, and checked by onHandleIntent after loading and before
     * expanding.
     */
    private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager; // local broadcast manager

    /**
     * In-memory copy of the last status, used for broadcast extras and by onDestroy; readStatus
     * sees only the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private static Playlist currentPlaylist;

    public Audioplayer_1611978070_ef90e14fc3_PlaylistManager() {
        super(Audioplayer_1611978070_ef90e14fc3_PlaylistManager.class.getSimpleName());
    }
	
	/**
	 * Passes a max age of 0 so the file is accepted whatever its age; an intent without this extra
	 * falls back to one day (86400000 ms) in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1611978070_ef90e14fc3_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	/**
	 * Returns the playlist only when the read succeeds and the file is fresh enough; every other
	 * path returns null and leaves STALE, NOT_FOUND or ERROR_LOADING as the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist result = null;
		this.playlistIO = new Playlist.PlaylistIO();
		if (playlistIO != null)
			try {
				long now = System.currentTimeMillis();
				playlistIO.read(this, filename);
				if (!playlistIO.isCancelled() && !playlistIO.isFailed()) {
					// Example: with a file written two hours ago and a one-day limit, fileAge is
					// 7200000, which is at most 86400000, so the file is accepted; a negative age
					// (timestamp ahead of now) is rejected unless the limit is 0 or less.
					long fileAge = now - playlistIO.timestamp;
					if (maxAgeMilliseconds <= 0 || (fileAge >= 0 && fileAge <= maxAgeMilliseconds)) {
						result = playlistIO.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (
					FileNotFoundException e
					) {
				// This catch has to come before the IOException catch because
				// FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (
					IOException e
					)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return result;
	}

    /**
     * Returns UNKNOWN if no status was ever saved; valueOf throws IllegalArgumentException if the
     * stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS, result.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null or empty file name, or an IOException during the write, ends in ERROR_SAVING and an
	 * error broadcast that carries the file name.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistIO = new Playlist.PlaylistIO(playlist);
			if (playlistIO == null) return;
			try {
				playlistIO.write(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * Every status change is also persisted, so callers of readStatus in other components see the
	 * state of the worker.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String fileName) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(localIntent);
	}

    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) { 
				editor.putString(key, newStatus.name());
				// commit writes synchronously on the worker thread, so the new status is stored
				// before any broadcast that follows.
				editor.commit();
			}
		}
    }

	/**
	 * The broadcast carries the status field as it stands, so callers set the error status before
	 * calling this.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) localIntent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null) localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(localIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as both loading and saving here, because an EXPAND request can end in
	 * savePlaylist when SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING) || 
			(status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING) || 
			(status == PlaylistStatus.EXPANDING);
	}
  	
	@Override
	public void onCreate() {
		super.onCreate();
		// All broadcast helpers use this manager, so it must exist before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
		
	@Override
	public void onDestroy() {
		// Marks loader work as cancelled unless the status is SAVING, in which case the write is
		// left to complete.
		if (status != PlaylistStatus.SAVING && playlistIO != null && (playlistIO.isLoading() || playlistIO.isSaving()))
			playlistIO.state = Playlist.PlaylistIO.LoaderState.CANCELLED;
		if (expander != null && (expander.isBusy() || expander.isWaiting())) expander.cancel();
		super.onDestroy();
	}

	
    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName;
        long maxAgeMilliseconds;
        if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			fileName = intent.getStringExtra(EXTRA_FILENAME);
			// The default max age when the extra is missing is one day in milliseconds.
			maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);
			// Cancellation is checked after the read, so a cancelled request reports
			// CANCELLED_LOADING even if a playlist was read and its status set to FRESH.
			if (cancelled ||
					(playlistIO != null && playlistIO.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			if (playlist != null) {
				Intent localIntent = new Intent();
				localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before the broadcast so that receivers calling getCurrentPlaylist get the
				// new playlist.
				currentPlaylist = playlist;
				localIntent.putExtra(EXTRA_FILENAME, fileName);
				localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(localIntent);
			} else {
				Intent localIntent = new Intent();
				localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status name tells receivers why nothing loaded: STALE, NOT_FOUND or
				// ERROR_LOADING.
				localIntent.putExtra(EXTRA_STATUS, status.name());
				localIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(localIntent);
			}
			return;
		}
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion always starts from whatever playlist was last loaded, expanded or set
			// through setCurrentPlaylist.
			Playlist playlist = currentPlaylist;
			String playlistId = null;
			Playlist expandedPlaylist = null;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			playlistId = playlist.id;
			int filesResId, titlesResId, descriptionsResId, trackTypesResId;
			// Callers must supply all four resource ids, because getStringArray throws
			// Resources.NotFoundException for the default id 0.
			filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			fileName = intent.getStringExtra(EXTRA_FILENAME);
			boolean shouldSave = (!"".equals(fileName) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else {
				Resources res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						// Carries the source playlist's base URL, saved path, root name and
						// version over to the expander.
						expander.baseUrl = playlist.baseUrl;
						expander.savedPath = playlist.savedPath;
						expander.rootName = playlist.rootName;
						expander.version = playlist.version;

						expandedPlaylist = expander.expandTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Checked again after expandTracks, because a cancel can arrive while it is running.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				Intent localIntent = new Intent();
				localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Replaced before the broadcast and before the optional save, so later SAVE
				// requests write the expanded playlist.
				currentPlaylist = expandedPlaylist;
				localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				broadcastManager.sendBroadcast(localIntent);
				// The save runs after the expanded broadcast and sends its own saved or error
				// broadcast.
				if (shouldSave)
					savePlaylist(expandedPlaylist, fileName);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			return;
		}
		if (ACTION_SAVE.equals(action)) {
			// SAVING is set even when currentPlaylist is null; savePlaylist then changes it to
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			fileName = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, fileName);
			return;
		}
		// cancellation is handled in onStartCommand
		if (ACTION_CANCEL.equals(action)) 
			return;
    }	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {	
				cancelled = true;
				if (playlistIO != null) playlistIO.state = Playlist.PlaylistIO.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
