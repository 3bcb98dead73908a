package com.caldedex.sholawatlangitan;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;

/**
 * Reads a track's tags from its downloaded file off the main thread. Trouble on the way is told
 * through onError (-1: the downloaded file is gone, -3: it couldn't be read, 1: the track isn't
 * downloaded, which is no error), and it always ends with onLoaded.
 */
public class ItemLoader {
  public interface ItemListener {
    void onLoaded(LoadResult result);

    void onError(String message, int code);
  }

  private final AudioItem item;
  private final CacheItem cacheItem;
  private final ItemListener listener;

  ItemLoader(final AudioItem item, final CacheItem cacheItem, final ItemListener listener) {
    this.item = item;
    this.cacheItem = cacheItem;
    this.listener = listener;
  }

  void start() {
    new Thread(this::load, "ItemLoader").start();
  }

  void load() {
    LoadResult result;
    if (!cacheItem.cached) {
      listener.onError("Not downloaded: " + item.path, 1);
      result = new LoadResult(false, false, null);
    } else if (!new File(cacheItem.path).exists()) {
      listener.onError("The downloaded file is gone: " + cacheItem.path, -1);
      result = new LoadResult(true, true, null);
    } else {
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try {
        retriever.setDataSource(cacheItem.path);
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        boolean tagged = info.title != null || info.artist != null || info.album != null
            || info.year != null || info.genre != null;
        result = new LoadResult(true, false, tagged ? info : null);
      } catch (RuntimeException e) {
        listener.onError("Unable to read " + cacheItem.path + ": " + e.getMessage(), -3);
        result = new LoadResult(true, true, null);
      } finally {
        try {
          retriever.release();
        } catch (IOException | RuntimeException ignore) {
        }
      }
    }
    listener.onLoaded(result);
  }
}
