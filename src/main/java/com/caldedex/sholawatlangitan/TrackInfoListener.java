/*
 * Handles the answer to a track info request for one item: it dismisses dialog 3, clears and
 * refills the activity's track fields, marks the info ready and shows dialog 2.
 */
package com.caldedex.sholawatlangitan;

/** Fills the track fields from the received info and shows the track info dialog. */
final class TrackInfoListener implements InfoCallback {
  final AudioPlayerActivity activity;
  final AudioItem item;
  
  TrackInfoListener(AudioPlayerActivity activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onInfo(final TrackInfo info) {
    activity.removeDialog(3);
    AudioPlayerActivity.clearTrackFields(activity);
    activity.title = item.title;
    if (info != null) {
      activity.infoTitle = info.title;
      activity.infoArtist = info.artist;
      activity.infoAlbum = info.album;
    } else {
      activity.infoTitle = "";
      activity.infoArtist = "";
      activity.infoAlbum = "";
    }
    activity.infoNotes = "";
    activity.path = item.path;
    AudioPlayerActivity.refreshTrackFields(activity);
    activity.infoReady = true;

    // Show the info dialog.
    AudioPlayerActivity.updateTrackViews(activity);
    activity.showDialog(2);
  }
}
