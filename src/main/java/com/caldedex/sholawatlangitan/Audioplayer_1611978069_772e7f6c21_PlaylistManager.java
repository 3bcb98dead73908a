/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping the result in a static current playlist that other code reads and replaces through
 * getCurrentPlaylist and setCurrentPlaylist. Each step records a PlaylistStatus both in a volatile
 * field and in private shared preferences, so readStatus and the isLoading/isSaving/isExpanding
 * checks can see progress from any ContextWrapper. Results go out as local broadcasts (loaded, not
 * loaded, expanded, saved or error) carrying filename, playlist id or status extras. A CANCEL
 * intent is acted on in onStartCommand, on the calling thread rather than the worker, by flagging
 * cancellation and cancelling the active loader and expander; onDestroy does the same for work
 * still running.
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

public class Audioplayer_1611978069_772e7f6c21_PlaylistManager
  extends IntentService
{
  /**
   * Static, so the playlist outlives each service instance; a successful LOAD or EXPAND sets it,
   * and EXPAND and SAVE take it as their source.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcaster;
  /**
   * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
   * while onHandleIntent runs on the worker thread.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistIO loader;
  /**
   * Mirrors the last status this instance wrote to preferences; a fresh instance starts at UNKNOWN
   * here even if preferences hold an older value.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audioplayer_1611978069_772e7f6c21_PlaylistManager()
  {
    super("Audioplayer_1611978069_772e7f6c21_PlaylistManager");
  }
  
  /**
   * Filename and playlist id are added only when non-null, so receivers of ERROR must cope with
   * either extra being absent.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.caldedex.sholawatlangitan.Audioplayer_1611978069_772e7f6c21.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory("android.intent.category.DEFAULT");
    errorIntent.putExtra("com.caldedex.sholawatlangitan.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      errorIntent.putExtra("com.caldedex.sholawatlangitan.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      errorIntent.putExtra("com.caldedex.sholawatlangitan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcaster.sendBroadcast(errorIntent);
  }
  
  private void broadcastPlaylistSaved(String filename)
  {
    Intent savedIntent = new Intent();
    savedIntent.setAction("com.caldedex.sholawatlangitan.Audioplayer_1611978069_772e7f6c21.PlaylistManager.broadcast.PLAYLIST_SAVED");
    savedIntent.addCategory("android.intent.category.DEFAULT");
    savedIntent.putExtra("com.caldedex.sholawatlangitan.PlaylistManager.extra.FILENAME", filename);
    broadcaster.sendBroadcast(savedIntent);
  }
  
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent loadIntent = new Intent("com.caldedex.sholawatlangitan.Audioplayer_1611978069_772e7f6c21.PlaylistManager.action.LOAD", null, context, Audioplayer_1611978069_772e7f6c21_PlaylistManager.class);
    loadIntent.putExtra("com.caldedex.sholawatlangitan.PlaylistManager.extra.FILENAME", filename);
    // A max age of 0 lets the load accept a saved copy of any age; an intent without this extra
    // falls back to 86400000 ms, one day.
    loadIntent.putExtra("com.caldedex.sholawatlangitan.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return loadIntent;
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  public static String getPreferenceName()
  {
    return "com.caldedex.sholawatlangitan.Audioplayer_1611978069_772e7f6c21.PlaylistManager.";
  }
  
  static boolean isExpanding(ContextWrapper wrapper)
  {
    // The three checks read the persisted status rather than the field, so callers outside the
    // service can poll progress without a reference to it.
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus savedStatus = readStatus(wrapper);
    return (savedStatus == PlaylistStatus.LOADING) || (savedStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus savedStatus = readStatus(wrapper);
    return (savedStatus == PlaylistStatus.SAVING) || (savedStatus == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Returns null when the load is cancelled, fails, is stale, is missing, or hits an I/O error.
   * Every path sets the matching status first; a cancel or failure sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    loader = new Playlist.PlaylistIO();
    if (loader == null)
    {
      return playlist;
    }
    try
    {
      // The clock is read before the file is read, so the time spent reading does not count toward
      // the age; e.g. now 1,000,000 and timestamp 900,000 give age 100,000 ms, within a one-day
      // limit, while a timestamp later than now gives a negative age and counts as STALE.
      long age = System.currentTimeMillis();
      loader.read(this, filename);
      if ((loader.isCancelled()) || (loader.isFailed()))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }
      age -= loader.timestamp;
      // a max age of zero or less accepts a saved copy of any age
      if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
      {
        setStatus(PlaylistStatus.STALE);
        return playlist;
      }
      playlist = loader.createPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      // AudioService is told of the new playlist here, before the caller stores it as the current
      // playlist and broadcasts.
      AudioService.onPlaylistLoaded(playlist);
      return playlist;
    }
    catch (FileNotFoundException e)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
      return playlist;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
      return playlist;
    }
  }
  
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.caldedex.sholawatlangitan.Audioplayer_1611978069_772e7f6c21.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      // A missing key yields UNKNOWN; a stored name that is not a PlaylistStatus constant makes
      // valueOf throw IllegalArgumentException.
      result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }
  
  private void savePlaylist(Playlist playlist, String filename)
  {
    // Null playlist, null filename or empty filename all end as ERROR_SAVING plus an error
    // broadcast carrying no playlist id.
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    loader = new Playlist.PlaylistIO(playlist);
    if (loader == null) {
      return;
    }
    try
    {
      loader.write(this, filename);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    // SAVED and the PLAYLIST_SAVED broadcast follow only when write returns without an
    // IOException.
    setStatus(PlaylistStatus.SAVED);
    broadcastPlaylistSaved(filename);
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  private void setStatus(PlaylistStatus newStatus)
  {
    // The field and the preference are updated together; commit writes synchronously, so
    // preference readers see the new status once this returns.
    status = newStatus;
    writeStatus("STATUS", newStatus);
  }
  
  private void writeStatus(String key, PlaylistStatus value)
  {
    SharedPreferences preferences = getSharedPreferences("com.caldedex.sholawatlangitan.Audioplayer_1611978069_772e7f6c21.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // While status is SAVING the loader is not marked cancelled; otherwise a loader still loading
    // or saving is.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isLoading()) || (loader.isSaving()))) {
      loader.state = Playlist.PlaylistIO.LoaderState.CANCELLED;
    }
    if ((expander != null) && ((expander.isBusy()) || (expander.isWaiting()))) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.caldedex.sholawatlangitan.Audioplayer_1611978069_772e7f6c21.PlaylistManager.action.LOAD".equals(action))
    {
      // LOADING is recorded before the filename is validated, so observers see it even for a
      // request that fails at once.
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.caldedex.sholawatlangitan.PlaylistManager.extra.FILENAME");
      long maxAgeMillis = intent.getLongExtra("com.caldedex.sholawatlangitan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAgeMillis);
      // Any of the three cancel flags turns the result into CANCELLED_LOADING, replacing whatever
      // status loadPlaylist set; cancelled is never reset within this instance.
      if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      if (playlist != null)
      {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.caldedex.sholawatlangitan.Audioplayer_1611978069_772e7f6c21.PlaylistManager.broadcast.PLAYLIST_LOADED");
        loadedIntent.addCategory("android.intent.category.DEFAULT");
        // The current playlist is replaced before the broadcast, so receivers calling
        // getCurrentPlaylist already see the loaded one.
        currentPlaylist = playlist;
        loadedIntent.putExtra("com.caldedex.sholawatlangitan.PlaylistManager.extra.FILENAME", filename);
        loadedIntent.putExtra("com.caldedex.sholawatlangitan.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcaster.sendBroadcast(loadedIntent);
        return;
      }
      // Reaching here means loadPlaylist returned null, so the STATUS extra carries its reason:
      // STALE, NOT_FOUND or ERROR_LOADING.
      Intent notLoadedIntent = new Intent();
      notLoadedIntent.setAction("com.caldedex.sholawatlangitan.Audioplayer_1611978069_772e7f6c21.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      notLoadedIntent.addCategory("android.intent.category.DEFAULT");
      notLoadedIntent.putExtra("com.caldedex.sholawatlangitan.PlaylistManager.extra.STATUS", status.name());
      notLoadedIntent.putExtra("com.caldedex.sholawatlangitan.PlaylistManager.extra.FILENAME", filename);
      broadcaster.sendBroadcast(notLoadedIntent);
      return;
    }
    if ("com.caldedex.sholawatlangitan.Audioplayer_1611978069_772e7f6c21.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // EXPAND works on whatever playlist is current, so a LOAD or setCurrentPlaylist must come
      // first or this ends as ERROR_EXPANDING.
      Playlist source = currentPlaylist;
      if (source == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = source.id;
      // The four resource ids default to 0, which is not a valid resource id, so getStringArray
      // below throws unless the caller supplies all four.
      int filesResId = intent.getIntExtra("com.caldedex.sholawatlangitan.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.caldedex.sholawatlangitan.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.caldedex.sholawatlangitan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.caldedex.sholawatlangitan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String filename = intent.getStringExtra("com.caldedex.sholawatlangitan.PlaylistManager.extra.FILENAME");
      boolean saveAfterExpanding = false;
      // A null filename passes this check; savePlaylist later rejects it, so EXPANDED is followed
      // by ERROR_SAVING.
      if ((!"".equals(filename)) && (intent.getBooleanExtra("com.caldedex.sholawatlangitan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
        saveAfterExpanding = true;
      }
      Playlist expanded = null;
      if (cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, source.id);
        return;
      }
      else
      {
        Resources resources = getResources();
        if (resources != null)
        {
          // The expander is published to the field before expanding so a CANCEL or onDestroy
          // arriving mid-run can cancel it.
          expander = new Playlist.PlaylistExpander(source.id, source.folder);
          if (expander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            expander.baseUrl = source.baseUrl;
            expander.savedPath = source.savedPath;
            expander.rootName = source.rootName;
            expander.version = source.version;
            // The four arrays go to expandTracks side by side, and the new playlist keeps the
            // source's id, folder, base URL, saved path, root name and version.
            expanded = expander.expandTracks(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // Checked after the build, so a cancel during expansion wins over a finished result.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expanded != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        // The service is notified with the expanded playlist.
        AudioService.onPlaylistExpanded(expanded);
        Intent expandedIntent = new Intent();
        expandedIntent.setAction("com.caldedex.sholawatlangitan.Audioplayer_1611978069_772e7f6c21.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        expandedIntent.addCategory("android.intent.category.DEFAULT");
        // Set before the broadcast and before any save, so both receivers and savePlaylist work on
        // the expanded playlist.
        currentPlaylist = expanded;
        expandedIntent.putExtra("com.caldedex.sholawatlangitan.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
        broadcaster.sendBroadcast(expandedIntent);
        if (saveAfterExpanding) {
          savePlaylist(expanded, filename);
        }
        return;
      }
      // Reached when resources were null or the build produced null.
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, playlistId);
      return;
    }
    if ("com.caldedex.sholawatlangitan.Audioplayer_1611978069_772e7f6c21.PlaylistManager.action.SAVE".equals(action))
    {
      // With no current playlist, savePlaylist turns this SAVING into ERROR_SAVING and broadcasts
      // an error.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra("com.caldedex.sholawatlangitan.PlaylistManager.extra.FILENAME"));
      return;
    }
    // cancelling is handled in onStartCommand
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      // Handling CANCEL here matters because IntentService queues intents: seen in onHandleIntent,
      // it would only arrive after the work it should stop.
      if ("com.caldedex.sholawatlangitan.Audioplayer_1611978069_772e7f6c21.PlaylistManager.action.CANCEL".equals(action))
      {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistIO.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // The CANCEL intent still reaches super and is queued, but onHandleIntent matches no branch
    // for it and returns.
    return super.onStartCommand(intent, flags, startId);
  }
}
