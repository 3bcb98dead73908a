package com.caldedex.sholawatlangitan;

/** Receives the track info read for a downloaded track; null when its file has no tags. */
interface InfoCallback {
  void onInfo(TrackInfo info);
}
