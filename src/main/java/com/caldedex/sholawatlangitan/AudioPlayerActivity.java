/*
 * Shows the playlist's tracks in a two-column list with each track's cache state, and drives
 * downloads through the bound cache service. onCreate registers one local receiver for playlist,
 * cache and download-progress broadcasts, starts and binds the cache service, and asks
 * PlaylistManager to load the saved playlist. If that load fails for this file, the playlist is
 * rebuilt from resource arrays and saved. The cache file is handed to the service only once both
 * the playlist and the connection exist, whichever comes first. Track info is read after a long
 * press, and the outcome comes back through overridable factory methods that a subclass can
 * replace.
 */
package com.caldedex.sholawatlangitan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: the playlist's tracks in a grid with their download state. A tap downloads a
 * track or cancels its download, a long press shows its info.
 */
public class AudioPlayerActivity extends Activity {
  /** The saved playlist file. */
  static final String PLAYLIST_FILE = "playlist.json";
  /**
   * The playlist id also names its cache file: the id plus ".cache".
   */
  static final String PLAYLIST_ID = "playlist";
  static final String PLAYLIST_FOLDER = "audio";
  /** Preference keys of the settings screen. */
  static final String PREF_FORCE_DOWNLOAD = "force_download";
  static final String PREF_SERVER_ADDRESS = "server_address";

  /** The extras PlaylistManager reads. */
  private static final String PLAYLIST_EXTRA = "com.caldedex.sholawatlangitan.PlaylistManager.extra.";
  private static final String PREFIX = "com.caldedex.sholawatlangitan.";

  /**
   * These fields hold the text of the track info dialog through trackText; clearTrackFields blanks
   * them and refreshTrackFields swaps nulls for empty text.
   */
  String title;
  String infoTitle;
  String infoArtist;
  String infoAlbum;
  String infoNotes;
  String path;
  String errorText;
  boolean infoReady;

  /** The bound AudioCacheService, once connected. */
  AudioCacheApi cacheApi;
  /**
   * Null until a playlist has been shown; useCacheFile does nothing until both this and cacheApi
   * are set.
   */
  private String cacheFilename;
  private final List<AudioItem> tracks = new ArrayList<>();
  /**
   * The adapter reads tracks and each track's cache item on every bind, so notifyDataSetChanged is
   * all a state change needs.
   */
  private final TrackAdapter adapter = new TrackAdapter();
  private final PlayerReceiver receiver = new PlayerReceiver();
  private final CacheConnection connection = new CacheConnection();
  /** The track whose info dialog 2 shows. */
  private AudioItem infoItem;
  /**
   * Kept so updateTrackViews can change dialog 2's message after it is built; null until
   * onCreateDialog has built it.
   */
  private AlertDialog trackDialog;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_audio_player);
    RecyclerView list = findViewById(R.id.track_list);
    list.setLayoutManager(new ColumnGridLayoutManager(this, 2));
    list.setAdapter(adapter);

    IntentFilter filter = new IntentFilter();
    for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
      filter.addAction(PlaylistManager.getPrefix() + "broadcast." + name);
    }
    for (String name : new String[] {"LOADED", "STATUS_CHANGE", "DOWNLOADED", "DELETED", "CANCELLED", "ERROR"}) {
      filter.addAction(PREFIX + "AudioCache.broadcast." + name);
    }
    filter.addAction(PREFIX + "FileDownloader.broadcast.PROGRESS");
    // The broadcasts all add the default category, and a filter matches an intent only when it
    // lists every one of the intent's categories.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

    // The service is both started and bound, so it is not destroyed just because onDestroy unbinds
    // it.
    startService(new Intent(PREFIX + "AudioCache.action.START", null, this, AudioCacheService.class));
    bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
    // The load is requested after the receiver is registered, so its reply broadcast can't be
    // missed.
    startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
  }

  @Override
  protected void onDestroy() {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    unbindService(connection);
    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    menu.add(Menu.NONE, R.id.settings, Menu.NONE, R.string.settings);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.settings) {
      startActivity(new Intent(this, SettingsActivity.class));
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /** Makes a new playlist from the app's arrays, saved as PLAYLIST_FILE. */
  private void expandPlaylist() {
    // The playlist starts with only an id and folder; its base url is the server address setting,
    // or the default string when the setting is unset. It is made current before the EXPAND
    // request, which carries the resource ids of the file, title, description and type arrays and
    // asks for the result to be saved as PLAYLIST_FILE.
    Playlist playlist = new Playlist(PLAYLIST_ID, PLAYLIST_FOLDER);
    playlist.baseUrl = PreferenceManager.getDefaultSharedPreferences(this)
        .getString(PREF_SERVER_ADDRESS, getString(R.string.default_server_address));
    PlaylistManager.setCurrentPlaylist(playlist);
    Intent intent = new Intent(PlaylistManager.getPrefix() + "action.EXPAND", null, this, PlaylistManager.class);
    intent.putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.track_files);
    intent.putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.track_titles);
    intent.putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
    intent.putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
    intent.putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true);
    intent.putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILE);
    startService(intent);
  }

  /** Shows the current playlist's tracks, and makes its cache file the service's. */
  private void showPlaylist() {
    Playlist playlist = PlaylistManager.getCurrentPlaylist();
    // Nothing happens when no playlist is current.
    if (playlist == null) {
      return;
    }
    // The track list is copied, so later changes to playlist.tracks show only after the next call.
    tracks.clear();
    tracks.addAll(playlist.tracks);
    // For example, the id "playlist" gives the cache file "playlist.cache".
    cacheFilename = playlist.id + ".cache";
    useCacheFile();
    adapter.notifyDataSetChanged();
  }

  private void useCacheFile() {
    // Called from both showPlaylist and onServiceConnected, because either can happen first.
    if (cacheApi != null && cacheFilename != null) {
      cacheApi.setCurrentFilename(cacheFilename);
    }
  }

  private CacheItem cacheItem(AudioItem track) {
    // Before the service connects, every track shows a fresh item, whose state is READY and which
    // is not cached.
    return cacheApi != null ? cacheApi.getItem(track.path) : CacheItem.empty();
  }

  /** What a cell shows of a track's cache state. */
  private String stateText(CacheItem item) {
    if (item.state == CacheItem.State.DOWNLOADING) {
      // For example, progress 40 is formatted into downloading_progress.
      return getString(R.string.downloading_progress, item.progress);
    }
    if (item.state == CacheItem.State.READY) {
      return getString(item.cached ? R.string.downloaded : R.string.not_downloaded);
    }
    // Any other state is looked up in the cache_states array by enum ordinal, so the array needs
    // one entry per State in declaration order; DOWNLOADED, ordinal 2, shows the third entry.
    return getResources().getStringArray(R.array.cache_states)[item.state.ordinal()];
  }

  /** A tap cancels a track's download in progress, else downloads it. */
  void onTrackClicked(AudioItem track) {
    if (cacheApi == null) {
      return;
    }
    // A queued or downloading track is cancelled; any other state starts a download, with forced
    // overwrite taken from the setting and no autoplay.
    CacheItem.State state = cacheApi.getItem(track.path).state;
    if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
      cacheApi.cancelDownload(track.path);
    } else {
      boolean forced = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PREF_FORCE_DOWNLOAD, false);
      cacheApi.download(track.path, forced, false, null);
    }
    // The grid is refreshed at once; later state changes come in as broadcasts.
    adapter.notifyDataSetChanged();
  }

  /** A long press shows the track's info once ItemLoader has read it. */
  boolean onTrackLongClicked(AudioItem track) {
    // infoItem is kept for dialog 2's delete button, and dialog 3 is the spinner shown while the
    // started ItemLoader reads the track with its cache item and the listener from itemListener.
    infoItem = track;
    showDialog(3);
    new ItemLoader(track, cacheItem(track), itemListener(track)).start();
    return true;
  }

  /**
   * These factory methods let a subclass supply its own listener, callback and runnables;
   * handleItemLoaded always goes through them.
   */
  ItemLoader.ItemListener itemListener(AudioItem item) {
    return new TrackItemListener(this, item);
  }

  InfoCallback infoCallback(AudioItem item) {
    return new TrackInfoListener(this, item);
  }

  Runnable trackInfoRunnable(AudioItem item) {
    return new TrackInfoRunnable(this, item);
  }

  Runnable trackInfoFailedRunnable() {
    return new TrackInfoFailedRunnable(this);
  }

  /** Dialog 2's text, from this screen's fields. */
  String trackText() {
    return getString(R.string.track_info, title, infoTitle, infoArtist, infoAlbum, infoNotes, path);
  }

  /** Shows what ItemLoader found, on the main thread. */
  static void handleItemLoaded(final AudioPlayerActivity activity, final AudioItem item, final LoadResult result) {
    // A null result and a failed one take the same path. A downloaded track's info goes to the
    // callback, and any other result goes to trackInfoRunnable. runOnUiThread runs at once on the
    // main thread and posts otherwise, so this can be called from any thread.
    if (result == null || result.failed) {
      activity.runOnUiThread(activity.trackInfoFailedRunnable());
    } else if (result.downloaded) {
      // The callback is built on the calling thread; only the call with result.info runs on the
      // main thread.
      final InfoCallback callback = activity.infoCallback(item);
      activity.runOnUiThread(() -> callback.onInfo(result.info));
    } else {
      activity.runOnUiThread(activity.trackInfoRunnable(item));
    }
  }

  /**
   * Blanks every info field and marks the info as not ready.
   */
  static void clearTrackFields(AudioPlayerActivity activity) {
    activity.title = "";
    activity.infoTitle = "";
    activity.infoArtist = "";
    activity.infoAlbum = "";
    activity.infoNotes = "";
    activity.path = "";
    activity.errorText = "";
    activity.infoReady = false;
  }

  /**
   * Unlike clearTrackFields, this keeps values that are set, replaces only nulls, and leaves
   * errorText and infoReady alone.
   */
  static void refreshTrackFields(AudioPlayerActivity activity) {
    activity.title = orEmpty(activity.title);
    activity.infoTitle = orEmpty(activity.infoTitle);
    activity.infoArtist = orEmpty(activity.infoArtist);
    activity.infoAlbum = orEmpty(activity.infoAlbum);
    activity.infoNotes = orEmpty(activity.infoNotes);
    activity.path = orEmpty(activity.path);
  }

  static String orEmpty(String value) {
    return value != null ? value : "";
  }

  /** Brings dialog 2's views up to date with the fields, when the dialog exists. */
  static void updateTrackViews(AudioPlayerActivity activity) {
    // Does nothing until dialog 2 has been built once.
    if (activity.trackDialog != null) {
      activity.trackDialog.setMessage(activity.trackText());
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Id 3 is an indeterminate spinner for reading track info, and id 2 is the info dialog.
    if (id == 3) {
      ProgressDialog dialog = new ProgressDialog(this);
      dialog.setMessage(getString(R.string.reading_track_info));
      dialog.setIndeterminate(true);
      return dialog;
    }
    if (id == 2) {
      trackDialog = new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_title)
          .setMessage("")
          .setPositiveButton(R.string.close, null)
          .setNeutralButton(R.string.delete, (dialog, which) -> {
            // Delete acts on the track last long-pressed and does nothing while the service is
            // unbound.
            if (cacheApi != null && infoItem != null) {
              cacheApi.deleteCached(infoItem.path);
            }
          })
          .create();
      // Delete is offered for a downloaded track only.
      trackDialog.setOnShowListener(dialog -> trackDialog.getButton(DialogInterface.BUTTON_NEUTRAL)
          .setVisibility(infoItem != null && cacheItem(infoItem).cached ? View.VISIBLE : View.GONE));
      return trackDialog;
    }
    return super.onCreateDialog(id);
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // onCreateDialog runs once per id, but onPrepareDialog runs before every showing, so the
    // message is refreshed here each time.
    if (id == 2) {
      updateTrackViews(this);
    }
  }

  /** Follows the playlist manager, the cache and the downloads. */
  private final class PlayerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String playlistBroadcast = PlaylistManager.getPrefix() + "broadcast.";
      // ownLoad checks that a failure concerns PLAYLIST_FILE, so another file's failure does not
      // trigger a rebuild.
      boolean ownLoad = PLAYLIST_FILE.equals(intent.getStringExtra(PLAYLIST_EXTRA + "FILENAME"));
      // A loaded or expanded playlist is shown whatever file it came from.
      if (action.equals(playlistBroadcast + "PLAYLIST_LOADED") || action.equals(playlistBroadcast + "PLAYLIST_EXPANDED")) {
        showPlaylist();
      } else if (action.equals(playlistBroadcast + "PLAYLIST_NOT_LOADED") && ownLoad
          || action.equals(playlistBroadcast + "ERROR") && ownLoad
          && PlaylistStatus.ERROR_LOADING.name().equals(intent.getStringExtra(PLAYLIST_EXTRA + "STATUS"))) {
        // && binds tighter than ||, so ownLoad applies to both alternatives; an ERROR broadcast
        // leads to a rebuild only with the ERROR_LOADING status.
        expandPlaylist();
      } else if (action.equals(PREFIX + "FileDownloader.broadcast.PROGRESS")) {
        // A missing or zero total skips the update and avoids a division by zero. For example,
        // 1,500,000 of 6,000,000 bytes gives 1,500,000 * 100 / 6,000,000 = 25 percent; the product
        // is a long, so it can't overflow int before the division.
        long total = intent.getLongExtra(PREFIX + "extra.TOTAL_BYTES", 0L);
        if (cacheApi != null && total > 0) {
          long bytes = intent.getLongExtra(PREFIX + "extra.PROGRESS_BYTES", 0L);
          cacheApi.setItemProgress(intent.getStringExtra(PREFIX + "extra.FROM_URI"), (int) (bytes * 100 / total));
        }
        // The grid refreshes even when no progress was stored.
        adapter.notifyDataSetChanged();
      } else if (action.startsWith(PREFIX + "AudioCache.broadcast.")) {
        String message = intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
        // Only ERROR broadcasts with a non-empty message show a toast, but every cache broadcast
        // refreshes the grid.
        if (action.endsWith(".ERROR") && message != null && message.length() > 0) {
          Toast.makeText(AudioPlayerActivity.this, message, Toast.LENGTH_LONG).show();
        }
        adapter.notifyDataSetChanged();
      }
    }
  }

  private final class CacheConnection implements ServiceConnection {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder has to be a ServiceBinder whose service implements AudioCacheApi; otherwise a
      // cast throws ClassCastException.
      cacheApi = (AudioCacheApi) ((ServiceBinder<?>) binder).getService();
      // A playlist shown before the connection gets its cache file set here.
      useCacheFile();
      adapter.notifyDataSetChanged();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // With cacheApi null, taps do nothing and every cell shows an empty item.
      cacheApi = null;
    }
  }

  private static final class TrackHolder extends RecyclerView.ViewHolder {
    final TextView title;
    final TextView state;

    TrackHolder(View view) {
      super(view);
      title = view.findViewById(R.id.track_title);
      state = view.findViewById(R.id.track_state);
    }
  }

  private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // attachToRoot is false because RecyclerView adds the view itself.
      return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
      final AudioItem track = tracks.get(position);
      holder.title.setText(track.title);
      holder.state.setText(stateText(cacheItem(track)));
      // Listeners are set again on each bind because a recycled holder may show a different track.
      holder.itemView.setOnClickListener(view -> onTrackClicked(track));
      holder.itemView.setOnLongClickListener(view -> onTrackLongClicked(track));
    }

    @Override
    public int getItemCount() {
      return tracks.size();
    }
  }
}
