package com.caldedex.sholawatlangitan;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** A playlist of audio tracks, with the metadata it was expanded from. */
public class Playlist {
  String id;
  String folder;
  String baseUrl;
  String savedPath;
  String rootName;
  String version;
  final List<AudioItem> tracks = new ArrayList<>();

  Playlist(final String id, final String folder) {
    this.id = id;
    this.folder = folder;
  }

  /**
   * Reads a playlist from, or writes one to, an app-private file. The file holds the playlist as
   * JSON, with the time it was written.
   */
  static class PlaylistIO {
    enum LoaderState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

    /** Set from other threads to CANCELLED to stop a read. */
    volatile LoaderState state = LoaderState.IDLE;

    /** When the file that was read was written, in milliseconds. */
    long timestamp;

    private Playlist playlist;

    /** Creates a reader. */
    PlaylistIO() {
    }

    /** Creates a writer of the given playlist. */
    PlaylistIO(final Playlist playlist) {
      this.playlist = playlist;
    }

    boolean isLoading() {
      return state == LoaderState.LOADING;
    }

    boolean isSaving() {
      return state == LoaderState.SAVING;
    }

    boolean isCancelled() {
      return state == LoaderState.CANCELLED;
    }

    boolean isFailed() {
      return state == LoaderState.FAILED;
    }

    /** Sets the state, unless the operation was cancelled. */
    private synchronized void moveTo(final LoaderState next) {
      if (state != LoaderState.CANCELLED) {
        state = next;
      }
    }

    /** Reads the playlist file; a missing file throws FileNotFoundException. */
    void read(final Context context, final String filename) throws IOException {
      moveTo(LoaderState.LOADING);
      try (InputStream in = context.openFileInput(filename)) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
          bytes.write(buffer, 0, n);
        }
        if (isCancelled()) {
          return;
        }
        JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        Playlist read = new Playlist(json.optString("id", null), json.optString("folder", null));
        read.baseUrl = json.optString("baseUrl", null);
        read.savedPath = json.optString("savedPath", null);
        read.rootName = json.optString("rootName", null);
        read.version = json.optString("version", null);
        JSONArray items = json.getJSONArray("tracks");
        for (int i = 0; i < items.length(); i++) {
          if (isCancelled()) {
            return;
          }
          JSONObject item = items.getJSONObject(i);
          read.tracks.add(new AudioItem(item.optString("title", null),
              item.optString("description", null), item.optString("path", null),
              item.optString("type", null)));
        }
        timestamp = json.getLong("timestamp");
        playlist = read;
        moveTo(LoaderState.DONE);
      } catch (JSONException e) {
        moveTo(LoaderState.FAILED);
        throw new IOException("Not a playlist file: " + filename, e);
      } catch (IOException e) {
        moveTo(LoaderState.FAILED);
        throw e;
      }
    }

    /** Returns the playlist that was read. */
    Playlist createPlaylist(final Context context) {
      return playlist;
    }

    /** Writes the playlist and the current time to the playlist file. */
    void write(final Context context, final String filename) throws IOException {
      moveTo(LoaderState.SAVING);
      try {
        JSONArray items = new JSONArray();
        for (AudioItem track : playlist.tracks) {
          items.put(new JSONObject().put("title", track.title).put("description", track.description)
              .put("path", track.path).put("type", track.type));
        }
        JSONObject json = new JSONObject().put("id", playlist.id).put("folder", playlist.folder)
            .put("baseUrl", playlist.baseUrl).put("savedPath", playlist.savedPath)
            .put("rootName", playlist.rootName).put("version", playlist.version)
            .put("tracks", items).put("timestamp", System.currentTimeMillis());
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
          out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        moveTo(LoaderState.DONE);
      } catch (JSONException e) {
        moveTo(LoaderState.FAILED);
        throw new IOException(e);
      } catch (IOException e) {
        moveTo(LoaderState.FAILED);
        throw e;
      }
    }
  }

  /** Builds a playlist's tracks from arrays of file urls, titles, descriptions and types. */
  static class PlaylistExpander {
    final String id;
    final String folder;
    String baseUrl;
    String savedPath;
    String rootName;
    String version;

    private final List<AudioItem> tracks = new ArrayList<>();
    private volatile boolean busy;
    private volatile boolean waiting;
    private volatile boolean cancelled;

    PlaylistExpander(final String id, final String folder) {
      this.id = id;
      this.folder = folder;
    }

    /** True while tracks are being made. */
    boolean isBusy() {
      return busy;
    }

    /** True when the tracks are made and wait for build(). */
    boolean isWaiting() {
      return waiting;
    }

    boolean isCancelled() {
      return cancelled;
    }

    void cancel() {
      cancelled = true;
    }

    /** Makes one track per file url, a relative url resolved against baseUrl. */
    PlaylistExpander expandTracks(final String[] fileUrls, final String[] titles,
        final String[] descriptions, final String[] trackTypes) {
      busy = true;
      for (int i = 0; i < fileUrls.length && !cancelled; i++) {
        tracks.add(new AudioItem(at(titles, i), at(descriptions, i), resolve(fileUrls[i]),
            at(trackTypes, i)));
      }
      busy = false;
      waiting = !cancelled;
      return this;
    }

    /** Returns the new playlist, or null when cancelled. */
    Playlist build() {
      waiting = false;
      if (cancelled) {
        return null;
      }
      Playlist playlist = new Playlist(id, folder);
      playlist.baseUrl = baseUrl;
      playlist.savedPath = savedPath;
      playlist.rootName = rootName;
      playlist.version = version;
      playlist.tracks.addAll(tracks);
      return playlist;
    }

    private static String at(final String[] values, final int index) {
      return values != null && index < values.length ? values[index] : "";
    }

    /** Resolves a url against baseUrl, taken as a folder; an absolute url stays as it is. */
    private String resolve(final String fileUrl) {
      if (baseUrl == null || baseUrl.isEmpty()) {
        return fileUrl;
      }
      try {
        return new URL(new URL(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/"), fileUrl).toString();
      } catch (MalformedURLException e) {
        return fileUrl;
      }
    }
  }
}
