package com.caldedex.sholawatlangitan;

/** One track of a playlist: path is the url it is downloaded from. */
public class AudioItem {
  String title;
  String description;
  String path;
  String type;

  /**
   * path is a url, and the cache keys its items by it.
   */
  AudioItem(final String title, final String description, final String path, final String type) {
    this.title = title;
    this.description = description;
    this.path = path;
    this.type = type;
  }
}
