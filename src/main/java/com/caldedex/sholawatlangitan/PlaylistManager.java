package com.caldedex.sholawatlangitan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.caldedex.sholawatlangitan.Playlist.PlaylistExpander;
import com.caldedex.sholawatlangitan.Playlist.PlaylistIO;
import com.caldedex.sholawatlangitan.Playlist.PlaylistIO.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Loads, expands, and saves Playlist objects. */
public class PlaylistManager extends IntentService {

  /** The prefix for this class. */
  public static String getPrefix() {
		// Every action and broadcast name below is built from this prefix, so changing it renames
		// all of them at once; the extra keys are literal strings and do not follow it.
		return "com.caldedex.sholawatlangitan" + ".Audioplayer_1611978062_164546f466." + "PlaylistManager.";
  }

  /** Loads the playlist file with the given filename. */
  private static final String ACTION_LOAD =
      getPrefix() + "action.LOAD";
  
  /** Expands the current playlist. */
  private static final String ACTION_EXPAND =
      getPrefix() + "action.EXPAND";
  
  /** Saves the current playlist under the given filename. */
  private static final String ACTION_SAVE =
      getPrefix() + "action.SAVE";
  
  /** Cancels any load or expand in progress. */
  private static final String ACTION_CANCEL =
      getPrefix() + "action.CANCEL";
  
  /**
   * Sent if the playlist could not be loaded, expanded or saved.
   * 
   * <p>Extras:
   * <ul>
   * <li>STATUS: The status name
   * <li>FILENAME: The filename, if we're loading or saving a playlist
   * <li>PLAYLIST_ID: The ID of the playlist, if we're expanding one
   * </ul>
   */
  private static final String BROADCAST_ERROR =
      getPrefix() + "broadcast.ERROR";
  
  /**
   * Sent when the playlist was just saved.
   * 
   * <p>Extras:
   * <ul>
   * <li>FILENAME: The filename
   * </ul>
   */
  private static final String BROADCAST_PLAYLIST_SAVED =
      getPrefix() + "broadcast.PLAYLIST_SAVED";
  
  /**
   * Sent if the playlist could not be loaded.
   * 
   * <p>Extras:
   * <ul>
   * <li>STATUS: The status of the load
   * <li>FILENAME: The filename
   * </ul>
   */
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  
  /**
   * Sent when the playlist was just loaded.
   * 
   * <p>Extras:
   * <ul>
   * <li>FILENAME: The filename
   * <li>PLAYLIST_ID: The ID of the playlist
   * </ul>
   */
  private static final String BROADCAST_PLAYLIST_LOADED =
      getPrefix() + "broadcast.PLAYLIST_LOADED";
  
  /**
   * The resource ID of an R.array of file URLs to expand into a Playlist.
   */
  private static final String EXTRA_FILES_RES_ID =
      "com.caldedex.sholawatlangitan.PlaylistManager.extra.FILES_RES_ID";
  
  /**
   * The resource ID of an R.array of titles to give to Playlist Tracks.
   */
  private static final String EXTRA_TITLES_RES_ID =
      "com.caldedex.sholawatlangitan.PlaylistManager.extra.TITLES_RES_ID";
  
  /**
   * The resource ID of an R.array of descriptions to give to Playlist Tracks.
   */
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.caldedex.sholawatlangitan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  
  /**
   * The resource ID of an R.array of track types to give to Playlist Tracks.
   */
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.caldedex.sholawatlangitan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  
  /**
   * The filename for a playlist file, used for loading and saving.
   */
  private static final String EXTRA_FILENAME =
      "com.caldedex.sholawatlangitan.PlaylistManager.extra.FILENAME";
  
  /**
   * Sent when the playlist was just expanded.
   * 
   * <p>Extras:
   * <ul>
   * <li>PLAYLIST_ID: The ID of the playlist
   * </ul>
   */
  private static final String BROADCAST_PLAYLIST_EXPANDED =
      getPrefix() + "broadcast.PLAYLIST_EXPANDED";
  
  /** 
   * If true, saves the Playlist under the given filename after expanding it.
   */
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.caldedex.sholawatlangitan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  
  /** The maximum age of the playlist file being loaded. */
  private static final String EXTRA_MAX_AGE_MILLISECS =
      "com.caldedex.sholawatlangitan.PlaylistManager.extra.MAX_AGE_MILLISECS";
  
  /** A status constant. */
  private static final String EXTRA_STATUS =
      "com.caldedex.sholawatlangitan.PlaylistManager.extra.STATUS";
  
  /** The Playlist ID. */
  private static final String EXTRA_PLAYLIST_ID =
      "com.caldedex.sholawatlangitan.PlaylistManager.extra.PLAYLIST_ID";
  
  /** 
   * A key to the SharedPreferences map,
   * representing the last playlist operation that could be performed.
   * See the PlaylistStatus class for the list of values.
   */
  private static final String STATUS_KEY = "STATUS";
	
  /** The Playlist that is currently loaded, if any. */
  private static Playlist currentPlaylist;

	/**
	 * Creates an intent for loading a playlist file.
	 * 
	 * @param context the current application context
	 * @param filename the name of the playlist file
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		// Passing the component class makes the intent explicit, so it reaches this service no
		// matter what the action string is.
		Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the staleness check in load(), so any saved file is
		// accepted; leaving this extra out would fall back to the one-day default in
		// onHandleIntent().
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

  /** Sets the Playlist that is currently loaded. */
  static void setCurrentPlaylist(final Playlist playlist) {
    // The field is static, so the playlist outlives any single service instance, and every worker
    // call shares it.
    currentPlaylist = playlist;
  }

  /** Returns the Playlist that is currently loaded, if any. */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /** The PlaylistIO object, if we're currently loading or saving a playlist. */
  private volatile PlaylistIO io;
  
  /** The status of the playlist operation last performed.  */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /** The PlaylistExpander object, if we're currently expanding a playlist. */
  private volatile PlaylistExpander expander;
  
  /**
   * Set when ACTION_CANCEL arrives in onStartCommand().
   */
  private volatile boolean cancelled;
  
  /** Used for sending broadcasts. */
  private LocalBroadcastManager broadcaster;
  
  /**
   * IntentService runs each intent one at a time on a single worker thread with this name, so
   * load, expand and save never overlap inside one instance.
   */
  public PlaylistManager() {
    super("Audioplayer_1611978062_164546f466_PlaylistManager");
  }
  
  /**
   * Loads a Playlist from the specified filename.
   * 
   * @param filename the name of a playlist file
   * @param maxAgeMillisecs the maximum age of the requested playlist file
   */
  private Playlist load(final String filename, final long maxAgeMillisecs) {
    // The io object is stored in a field before reading so that onStartCommand() and onDestroy()
    // can reach it and mark it cancelled while the read is still running.
    io = new PlaylistIO();
    if (io == null) {
      return null;
    }
    
    try {
      // The time is taken before the read, so a slow read does not add to the measured age of the
      // file.
      long currentTimeMillisecs = System.currentTimeMillis();
      io.read(this, filename);
      // A cancelled or failed read returns null as ERROR_LOADING; the caller reports a cancelled
      // one as CANCELLED_LOADING.
      if (io.isCancelled() || io.isFailed()) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        return null;
      }
      
      // Worked example: with a maximum age of 86400000 (one day), a file written 90000000 ms ago
      // is stale. A negative age, meaning the file's timestamp is in the future, is also treated
      // as stale.
      long ageMillisecs = currentTimeMillisecs - io.timestamp;
      if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
        setStatus(PlaylistStatus.STALE);
        return null;
      }
      
      Playlist playlist = io.createPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      
      // AudioService is told only after the status has become FRESH, and only for playlists that
      // passed the age check.
      AudioService.onPlaylistLoaded(playlist);
      return playlist;
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return null;
  }
  
  /** Returns the playlist operation status persisted to a map. */
  static PlaylistStatus getStatus(final ContextWrapper context) {
    final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    // This preferences file name has to match the one in putStatus(), otherwise readers would
    // never see the written status.
    SharedPreferences prefs = context.getSharedPreferences(
        "com.caldedex.sholawatlangitan.Audioplayer_1611978062_164546f466.PlaylistManager",
        Context.MODE_PRIVATE);
    if (prefs == null) {
      return defaultStatus;
    }
    if (!prefs.contains(STATUS_KEY)) {
      return defaultStatus;
    }
    // valueOf throws IllegalArgumentException if the stored name no longer matches a
    // PlaylistStatus constant.
    return PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, defaultStatus.name()));
  }
  
  /** Returns true if a playlist is being expanded. */
  static boolean isExpanding(final ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  /** Returns true if a playlist is being loaded or expanded. */
  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  /** Returns true if a playlist is being saved, or expanded. */
  static boolean isSavingOrExpanding(final ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
  /** {@inheritDoc} */
  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  /**
   * The active loader and expander are stopped if this service is destroyed.
   */
  @Override
  public void onDestroy() {
    // A save that is in progress is left running so the file is not cut off partway; only loads
    // are cancelled here.
    if (status != PlaylistStatus.SAVING &&
        io != null && (io.isLoading() || io.isSaving())) {
      io.state = LoaderState.CANCELLED;
    }
    
    if (expander != null && (expander.isBusy() || expander.isWaiting()) ) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Handles the load, expand and save actions.
   * 
   * @param intent the intent with the action and its extras
   */
  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent == null) {
      return;
    }
    final String action = intent.getAction();
    
    if (ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // If the extra is absent, the maximum age defaults to one day; createLoadIntent() always
      // sends 0, which disables the check.
      long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist playlist = load(filename, maxAgeMillisecs);
      // This cancel check comes before the null check, so a cancelled load is reported as an error
      // and never as NOT_LOADED.
      if (cancelled || (io != null && io.isCancelled()) || (expander != null && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      if (playlist != null) {
        broadcastPlaylistLoaded(filename, playlist);
        return;
      }
      
      // This path covers STALE, NOT_FOUND and ERROR_LOADING.
      Intent replyIntent = new Intent();
      replyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
      replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
      replyIntent.putExtra(EXTRA_STATUS, status.name());
      replyIntent.putExtra(EXTRA_FILENAME, filename);
      broadcaster.sendBroadcast(replyIntent);
      return;
    }
    if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      // The static field is read once into a local, so later changes to currentPlaylist cannot
      // affect this expansion partway through.
      Playlist playlist = currentPlaylist;
      if (playlist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = playlist.id;
      
      // A missing resource ID comes out as 0, which getStringArray rejects with
      // Resources.NotFoundException.
      int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // A null filename passes this test, but save() still rejects it and reports ERROR_SAVING.
      boolean saveAfterExpanding = (!"".equals(filename) &&
          intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
      Playlist expandedPlaylist = expandPlaylist(
          playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
      
      if (status == PlaylistStatus.CANCELLED_EXPANDING) {
        // expandPlaylist() has already reported the cancel.
        return;
      }
      if (expander != null && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expandedPlaylist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      setStatus(PlaylistStatus.EXPANDED);
      
      // AudioService gets the expanded playlist.
      AudioService.onPlaylistExpanded(expandedPlaylist);
      
      // This broadcast also replaces currentPlaylist with the expanded playlist, so the save below
      // and any later ACTION_SAVE both work on the expanded version.
      broadcastPlaylistExpanded(expandedPlaylist);
      
      if (saveAfterExpanding) {
        save(expandedPlaylist, filename);
      }
      return;
    }
    if (ACTION_SAVE.equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      save(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      return;
    }
    if (ACTION_CANCEL.equals(action)) {
      // Cancellation is handled in onStartCommand().
    }
  }
  
  /** {@inheritDoc} */
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // The cancel is handled here on the main thread, not in onHandleIntent(), because the worker
    // thread is busy with the current job and would only see the cancel after that job is done.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (io != null) {
          io.state = LoaderState.CANCELLED;
        }

        if (expander != null) {
          expander.cancel();
        }
        // stopSelf() leads to onDestroy(), which cancels any loader and expander that are still
        // running.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /** Sets the playlist operation status, and also persists it to a map. */
  private void setStatus(final PlaylistStatus st) {
    status = st;
    putStatus(STATUS_KEY, st);
  }
  
  /** Persists the playlist operation status to a map. */
  private void putStatus(final String key, final PlaylistStatus value) {
    SharedPreferences prefs = getSharedPreferences(
        "com.caldedex.sholawatlangitan.Audioplayer_1611978062_164546f466.PlaylistManager",
        Context.MODE_PRIVATE);
    if (prefs == null) {
      return;
    }
    SharedPreferences.Editor editor = prefs.edit();
    if (editor == null) {
      return;
    }
    
    editor.putString(key, value.name());
    // commit() writes synchronously, so the static getStatus() readers see the new value as soon
    // as this returns.
    editor.commit();
  }
  
  /** Broadcasts that a playlist is successfully loaded. */
  private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
    if (playlist == null) {
      return;
    }
    
    Intent replyIntent = new Intent();
    replyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Updating currentPlaylist here means it is set only on a successful load, at the same moment
    // the broadcast goes out.
    currentPlaylist = playlist;
    replyIntent.putExtra(EXTRA_FILENAME, filename);
    replyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    broadcaster.sendBroadcast(replyIntent);
  }
  
  /** Broadcasts that a playlist is successfully expanded. */
  private void broadcastPlaylistExpanded(final Playlist playlist) {
    if (playlist == null) {
      return;
    }
    
    Intent replyIntent = new Intent();
    replyIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
    currentPlaylist = playlist;
    replyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    broadcaster.sendBroadcast(replyIntent);
  }
  
  /** 
   * Broadcasts that an error occurred. No mandatory arguments may be null.  
   * Optional arguments are allowed to be null.
   */
  private void broadcastError(final String filename, final String playlistId) {
    Intent replyIntent = new Intent();
    replyIntent.setAction(BROADCAST_ERROR);
    replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status is read at the time of the call, so callers must call setStatus() first to report
    // the right cause.
    replyIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      replyIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      replyIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(replyIntent);
  }
  
  /**
   * Sets up an expansion task,
   * gets array resources from the resource manager,
   * and runs the expander, returning the new Playlist object
   * if it was successfully expanded.
   */
  private Playlist expandPlaylist(
      final Playlist playlist, final int filesResId, final int titlesResId,
      final int descriptionsResId, final int trackTypesResId) {

    // This check uses playlist.id before the null check below, so playlist must not be null when
    // it runs; onHandleIntent() already makes sure of that.
    if (cancelled) {
      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      broadcastError(null, playlist.id);
      return null;
    }
    if (playlist == null) {
      return null;
    }

    Resources res = getResources();
    if (res == null) {
      return null;
    }
    // The expander is stored in a field so that a cancel arriving in onStartCommand() can stop it.
    expander = new PlaylistExpander(playlist.id, playlist.folder);
    if (expander == null) {
      return null;
    }
    String[] fileUrls = res.getStringArray(filesResId);
    String[] titles = res.getStringArray(titlesResId);
    String[] descriptions = res.getStringArray(descriptionsResId);
    String[] trackTypes = res.getStringArray(trackTypesResId);

    expander.baseUrl = playlist.baseUrl;
    expander.savedPath = playlist.savedPath;
    expander.rootName = playlist.rootName;
    expander.version = playlist.version;

    return expander.expandTracks(fileUrls, titles, descriptions, trackTypes).build();
  }
  
  /**
   * Saves the given Playlist to the given filename.
   */
  private void save(final Playlist playlist, final String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    
    setStatus(PlaylistStatus.SAVING);
    // Assigning io for the save means that a cancel arriving now sets this writer's state to
    // CANCELLED.
    io = new PlaylistIO(playlist);
    if (io == null) {
      return;
    }
    try {
      io.write(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  
  /** Broadcasts that a playlist has been saved. */
  private void broadcastPlaylistSaved(final String filename) {
    Intent replyIntent = new Intent();
    replyIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
    replyIntent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(replyIntent);
  }
}
