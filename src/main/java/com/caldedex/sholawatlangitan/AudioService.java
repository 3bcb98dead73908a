package com.caldedex.sholawatlangitan;

/**
 * The app's audio service as far as the playlist managers reach it: it keeps the playlist it was
 * last handed as the one in play. No player is part of this app.
 */
final class AudioService {
  /** The playlist in play, if any. */
  static volatile Playlist playlist;

  private AudioService() {
  }

  static void onPlaylistLoaded(final Playlist loaded) {
    playlist = loaded;
  }

  /**
   * A load and an expansion both replace the playlist in play.
   */
  static void onPlaylistExpanded(final Playlist expanded) {
    playlist = expanded;
  }
}
