/*
 * Shows dialog 2 for one item without extra info: it dismisses dialog 3 and fills the track fields
 * from the item's title and path, leaving the info fields empty.
 */
package com.caldedex.sholawatlangitan;

final class TrackInfoRunnable implements Runnable {
  final AudioPlayerActivity activity;
  final AudioItem item;
  
  TrackInfoRunnable(AudioPlayerActivity activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run() {
    activity.removeDialog(3);
    AudioPlayerActivity.clearTrackFields(activity);
    // The views update here before the new values are set, unlike in TrackInfoListener.
    AudioPlayerActivity.updateTrackViews(activity);
    activity.title = item.title;
    activity.infoTitle = "";
    activity.infoArtist = "";
    activity.infoAlbum = "";
    activity.infoNotes = "";
    activity.path = item.path;
    AudioPlayerActivity.refreshTrackFields(activity);
    activity.infoReady = true;

    // Shows the track info dialog without the extra info fields.
    activity.showDialog(2);
  }
}
