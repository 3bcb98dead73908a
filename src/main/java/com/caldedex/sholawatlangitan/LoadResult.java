package com.caldedex.sholawatlangitan;

/** What ItemLoader found for a track. */
public class LoadResult {
  /** The track's file is downloaded. */
  final boolean downloaded;
  /** Reading the track failed. */
  final boolean failed;
  /** The tags of the downloaded file, null when it has none. */
  final TrackInfo info;

  LoadResult(final boolean downloaded, final boolean failed, final TrackInfo info) {
    this.downloaded = downloaded;
    this.failed = failed;
    this.info = info;
  }
}
